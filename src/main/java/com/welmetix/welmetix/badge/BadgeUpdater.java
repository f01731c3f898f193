package com.welmetix.welmetix.badge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welmetix.welmetix.internal.Logger;

/**
 * Sets the count on the app's launcher icon through the BadgeProvider that serves the home
 * launcher; DefaultBadgeProvider when none names it. Failures are logged, never thrown.
 */
public class BadgeUpdater {

    private static final BadgeProvider[] providers = {new DefaultBadgeProvider()};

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
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent == null || launchIntent.getComponent() == null) {
                Logger.log(context, Logger.LogLevel.INFO, "NV-BU", "No launcher activity, badge not set.", 0);
                return;
            }
            ComponentName componentName = launchIntent.getComponent();
            getProvider(context).setBadgeCount(context, componentName, badgeCount);
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-BU", "Error1 = " + e, 0);
        }
    }

    private static BadgeProvider getProvider(Context context) {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo home = context.getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (home != null && home.activityInfo != null) {
            for (BadgeProvider provider : providers) {
                if (provider.getLauncherPackages().contains(home.activityInfo.packageName))
                    return provider;
            }
        }
        return providers[0];
    }
}
