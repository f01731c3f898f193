package com.welmetix.welmetix.utils;

import android.app.PendingIntent;
import android.os.Build;

public class Constants {
    public static String clickSignal = "click_Signal";
    public static String clickData = "click_Data";
    public static String defaultType = "default";
    public static String firstButton = "button1";
    public static String secondButton = "button2";
    public static String eventFiredKey = "eventFired";
    public static int defaultTimeout  = 15;
    /**
     * AppUtils uses this for the initial activityName and for getSimpleClassName's fallback
     * result.
     */
    public static String emptyString = "";
    public static boolean defaultEnabled = true;
    public static String RATING_CHANNEL_ID = "RatingPushNotification";
    /**
     * An app that targets Android 12 or later must mark each PendingIntent mutable or immutable;
     * the library's are only sent, never filled in.
     */
    public static final int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

}
