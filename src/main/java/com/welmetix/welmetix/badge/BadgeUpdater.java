/*
 * Turns a badge count into one call on the shared provider, after resolving the app's launcher
 * activity from its launch intent. resetBadgeCount and update only choose the count: 0 or the
 * stored value.
 */
package com.welmetix.welmetix.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.welmetix.welmetix.internal.Logger;

/**
 * Sets the count on the app's launcher icon through the one BadgeProvider there is,
 * DefaultBadgeProvider, which serves any home launcher. Failures are logged, never thrown.
 */
public class BadgeUpdater {

    /**
     * One provider instance is created with the class and shared by every call.
     */
    private static final BadgeProvider provider = new DefaultBadgeProvider();

    /**
     * Clears the launcher badge. The stored "badge_count" is left to the caller.
     */
    public static void resetBadgeCount(Context context) {
        updateBadge(context, 0);
    }

    /**
     * Applies the stored "badge_count" of the "WelmeTix" preferences.
     */
    public static void update(Context context) {
        updateBadge(context, context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE).getInt("badge_count", 0));
    }

    public static void updateBadge(Context context, int badgeCount) {
        try {
            // The launcher activity's component tells the badge broadcast which icon the count is
            // for.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent == null || launchIntent.getComponent() == null) {
                Logger.log(context, Logger.LogLevel.INFO, "NV-BU", "No launcher activity, badge not set.", 0);
                return;
            }
            ComponentName componentName = launchIntent.getComponent();
            // A BadgeException or any other failure here ends in the catch below, so callers never
            // see it.
            provider.setBadgeCount(context, componentName, badgeCount);
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-BU", "Error1 = " + e, 0);
        }
    }
}
