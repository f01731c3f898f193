/*
 * Plain holder for one chatbot's display settings and story id.
 */
package com.welmetix.welmetix.bot;

public class BotInfo {
    public String botName;
    public String iconUrl;
    public String headerColor;
    public String textColor;
    public String storyId;
}
