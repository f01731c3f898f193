/*
 * Plain data holder for one in-app campaign, with no behaviour of its own. Its public fields are
 * filled from the campaign JSON and read by the display, scroll, rule and counting code.
 */
package com.welmetix.welmetix.inapp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One in-app campaign as parsed by InAppNotificationManager from the cached campaigns file. The
 * comment on each field names the JSON key it comes from. Optional keys that are absent keep the
 * defaults below.
 */
public class InAppMessage {
    /** "notificationID" */
    public String notificationId;
    /** "description": the HTML shown, or the image URL for the image templates. */
    public String htmlContent;
    /** "template": selects how the message is shown. */
    public String templateType;
    /** "ctaTemplate": selects the button layout (InAppButtonStyler). */
    public int ctaTemplate;
    /** "pos": for templates 5 and 6, 0 puts the banner on top and 1 at the bottom. */
    public int pos;
    /** "animation": "0" shows without animation. */
    public String animationType = "0";
    /** "timeDelayPage", in seconds. */
    public int timeDelayPage;
    /** "scroll": when not 0 the message waits for the user to scroll (ScrollHandler). */
    public int scroll;
    /** "pageUrlCond" */
    public String pageUrlCond;
    /** "noOfTimesPerUser" */
    public int maxTimesPerUser;
    /** "noOfTimesPerAL"; no cap when absent. */
    public int maxTimesPerAppLaunch = Integer.MAX_VALUE;
    /** "appLaunches" */
    public int appLaunches;
    /** Seeds PopupConfig.timesShown. */
    public int viewCount;
    /** "width" and "height" of the image. */
    public int imageWidth;
    /**
     * Both image sizes stay 0 when the keys are absent.
     */
    public int imageHeight;

    /** "bgColor" */
    public String backgroundColor;
    /** "ctaBgColor" */
    public String buttonColor;
    /** "ctaColor" */
    public String buttonTextColor;
    /** "fontColor": the close (X) icon; an alpha of 0 hides the close button of popups. */
    public String closeIconColor;

    /** "actionTarget", "actionText", "actionUrl", "actionParams", "actionExtra" */
    public String firstActionType;
    /**
     * Unlike the second button's text and URL, the first button's fields start as null.
     */
    public String firstButtonText;
    public String firstButtonUrl;
    /**
     * Parameters and extra options for the first button; null when not set.
     */
    public JSONArray firstButtonParams;
    public JSONObject firstButtonOptions;
    /** "actionTargetTwo", "actionTextTwo", "actionUrlTwo", "actionParamsTwo", "actionExtraTwo" */
    public String secondActionType = "";
    /**
     * The second button's text and URL start as empty strings, so a campaign without a second
     * button still has non-null values.
     */
    public String secondButtonText = "";
    public String secondButtonUrl = "";
    /**
     * Second-button parameters and options start as null.
     */
    public JSONArray secondButtonParams;
    public JSONObject secondButtonOptions;

    /** "close_btn": seconds before the close button appears, "0" for none. */
    public String closeButtonDelay;
    /** "repeat_close" and "repeat_click": what closing with X or with a button means for later shows. */
    public String crossCloseCondition = "0";
    /**
     * Both close conditions start as "0".
     */
    public String actionCloseCondition = "0";

    /** "customRuleGC" (1 = all rules must pass), "customRule" */
    public int customRuleGc;
    /**
     * The rule list itself; null when the key is absent.
     */
    public JSONArray customRule;
    /** "app_version", "os_version": version ranges */
    public JSONArray appVersion;
    /**
     * Each version array is null when its key is absent.
     */
    public JSONArray osVersion;
    /** "dynamicTokens": placeholders with their defaults; "hideTokens" */
    public JSONObject dynamicTokens;
    /**
     * 0 when the key is absent.
     */
    public int hideTokens;
}
