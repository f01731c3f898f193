package com.welmetix.welmetix.badge;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Each implementation pairs a way of setting the badge with the launcher packages it serves, and
 * reports failure as BadgeException instead of swallowing it.
 */
public interface BadgeProvider {

    /**
     * Sets the badge counter on the launcher icon.
     *
     * @param context       Context used to reach the launcher.
     * @param componentName The component name of the launcher activity.
     * @param badgeCount    The badge counter.
     * @throws BadgeException if the badge could not be set
     */
    void setBadgeCount(Context context, ComponentName componentName, int badgeCount)
            throws BadgeException;

    /**
     * Gets the list of launcher packages this provider handles.
     *
     * @return List of launcher packages.
     */
    List<String> getLauncherPackages();

}
