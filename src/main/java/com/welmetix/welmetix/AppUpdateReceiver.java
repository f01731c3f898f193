/*
 * Compares the installed version code with the code last stored under VER_CODE. When the installed
 * code is higher, it sets IsUpdated and stores the new code, and CheckUpdateService later reads
 * these to report an update rather than an install.
 */
package com.welmetix.welmetix;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.PrefsHelper;

public class AppUpdateReceiver extends BroadcastReceiver {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // If the package lookup fails, this stays 1. With nothing stored yet, prevVersion is also
        // 1, so the check below records nothing.
        int verCode = 1;
        PrefsHelper prefs = new PrefsHelper(context);

        Logger.log(Logger.LogLevel.INFO, "NV-AUR", "IN AppUpdateReceiver!!", 1);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            verCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-AUR", "Error1 = " + e, 1);
        }

        int prevVersion = 1;
        try {
            prevVersion = prefs.getPreferences().getInt("VER_CODE", 1);
        }
        catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-AUR", "Error2 = " + e, 1);
        }

        Logger.log(Logger.LogLevel.INFO, "NV-AUR", "verCode = " + verCode + ", prevVersion = " + prevVersion, 1);

        // Example: installed 5 and stored 4 set IsUpdated to true and VER_CODE to 5. An equal or
        // lower code leaves both preferences unchanged.
        if (verCode > prevVersion)
        {
            prefs.putBoolean("IsUpdated", true);
            prefs.putInt("VER_CODE", verCode);
        }

    }
}
