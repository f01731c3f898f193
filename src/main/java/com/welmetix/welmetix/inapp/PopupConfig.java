package com.welmetix.welmetix.inapp;

import java.io.Serializable;

/**
 * Serializable holder of a text and two counters that both start at zero.
 */
public class PopupConfig implements Serializable {
    public int timesShown = 0;
    public int maxTimes = 0;
    public String text;
}
