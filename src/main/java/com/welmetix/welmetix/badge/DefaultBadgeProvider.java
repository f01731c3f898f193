/*
 * Implements BadgeProvider by sending one broadcast with the count and the launcher activity's
 * package and class names, so a listening launcher can match the icon.
 */
package com.welmetix.welmetix.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the standard badge broadcast that many launchers listen for. It names no launcher
 * packages of its own: BadgeUpdater uses it for any home launcher.
 */
public class DefaultBadgeProvider implements BadgeProvider {

    @Override
    public void setBadgeCount(Context context, ComponentName componentName, int badgeCount)
            throws BadgeException {
        try {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", badgeCount);
            intent.putExtra("badge_count_package_name", componentName.getPackageName());
            intent.putExtra("badge_count_class_name", componentName.getClassName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            // Any failure while building or sending surfaces as BadgeException, the one checked
            // exception the method declares.
            throw new BadgeException("Unable to send the badge broadcast", e);
        }
    }

    @Override
    public List<String> getLauncherPackages() {
        // Returns a new empty list on each call, since this provider targets no particular
        // launcher.
        return new ArrayList<>();
    }
}
