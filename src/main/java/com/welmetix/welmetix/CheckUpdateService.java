/*
 * Decides on a background thread whether the current launch counts as an app update or a fresh
 * install, then posts the matching event to the main looper. It reads the installed version code,
 * the stored VER_CODE and the IsUpdated flag that AppUpdateReceiver writes. If the version rose
 * but the flag is not yet set, it polls the flag for a while before falling back to an install.
 * The service stops itself right after starting the thread.
 */
package com.welmetix.welmetix;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;

import com.welmetix.welmetix.tracking.EventTracker;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.PrefsHelper;

public class CheckUpdateService extends Service
{
    /**
     * Posts the update event to the main thread, then clears IsUpdated and isFirstLaunch so that
     * the next check does not report the update again. The flags are cleared right after posting,
     * without waiting for the event to be sent.
     */
    private void handleAppUpdated(PrefsHelper prefs)
    {
        try
        {
            Handler mainHandler = new Handler(this.getApplicationContext().getMainLooper());

            Runnable sendUpdateEvent = new Runnable()
            {
                @Override
                public void run()
                {
                    new EventTracker(getApplicationContext()).sendEventToServer("update", null, true);
                }
            };
            mainHandler.post(sendUpdateEvent);

            prefs.putBoolean("IsUpdated", false);
            prefs.putBoolean("isFirstLaunch", false);
        }
        catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-CUS", "Error6 = " + e, 1);
        }
    }

    /**
     * Reached when the update flag never appeared or the version did not rise. It posts only the
     * install event and changes no preferences itself.
     */
    private void handleFreshInstall()
    {
        try
        {
            Handler mainHandler = new Handler(this.getApplicationContext().getMainLooper());

            Runnable sendInstallEvent = new Runnable()
            {
                @Override
                public void run()
                {
                    WelmeTixCore.getInstance(getApplicationContext()).sendInstallEvent();
                }
            };
            mainHandler.post(sendInstallEvent);
        }
        catch (Exception e) {
            Logger.log(this, Logger.LogLevel.ERROR, "NV-CUS", "Error7 = " + e, 1);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.log(this, Logger.LogLevel.INFO, "NV-CUS", "****Checking for the App Update****", 2);
        checkForAppUpdate();
        return super.onStartCommand(intent, flags, startId);
    }

    public void checkForAppUpdate()
    {
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                super.run();

                // These defaults match AppUpdateReceiver and the getInt default. If a read fails,
                // the values compare equal and the check takes the install branch. Example: a
                // failed lookup gives verCode 1 and prevVersion 1.
                int verCode = 1;
                int prevVersion = 1;
                boolean isAppUpdated = false;
                PrefsHelper prefs = new PrefsHelper(CheckUpdateService.this);

                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    verCode = pInfo.versionCode;
                }
                catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-CUS", "Error1 = " + e, 0);
                }

                try {
                    prevVersion = prefs.getPreferences().getInt("VER_CODE", 1);
                }
                catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-CUS", "Error2 = " + e, 0);
                }

                try {
                    isAppUpdated = prefs.getPreferences().getBoolean("IsUpdated", false);
                }
                catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-CUS", "Error3 = " + e, 0);
                }

                // A flag that is already set wins over the version comparison. A version rise
                // alone does not count as an update until AppUpdateReceiver has set the flag.
                if (isAppUpdated)
                {
                    Logger.log(CheckUpdateService.this, Logger.LogLevel.INFO, "NV-CUS", "Event-UPDATE!", 2);

                    handleAppUpdated(prefs);
                }
                else if (verCode > prevVersion)
                {
                    // wait up to 20 seconds for the update receiver to set the flag
                    int count = 0;
                    // count advances only after a completed one-second sleep. When the flag is
                    // found, the loop breaks with count below 20, so the install block below is
                    // skipped.
                    while (count < 20)
                    {
                        try {
                            isAppUpdated = prefs.getPreferences().getBoolean("IsUpdated", false);
                        }
                        catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-CUS", "Error4 = " + e, 0);
                        }

                        if (!isAppUpdated)
                        {
                            try {
                                Thread.sleep(1000);
                                count++;
                            }
                            catch (InterruptedException e) {
                                Logger.log(CheckUpdateService.this, Logger.LogLevel.ERROR, "NV-CUS", "Error5 = " + e, 1);
                            }
                        }
                        else
                        {
                            Logger.log(CheckUpdateService.this, Logger.LogLevel.INFO, "NV-CUS", "Event-UPDATE!!", 2);

                            handleAppUpdated(prefs);

                            break;
                        }
                    }

                    // count reaches 20 only when the loop runs out without seeing the flag.
                    // Example: installed 7 and stored 6 with no flag lead to 20 polls, VER_CODE
                    // becomes 7 and an install event is sent.
                    if (count == 20)
                    {
                        Logger.log(CheckUpdateService.this, Logger.LogLevel.INFO, "NV-CUS", "Event-INSTALL.", 2);

                        // Storing the new code makes the next check see equal versions, so it does
                        // not poll again for this version.
                        prefs.putInt("VER_CODE", verCode);

                        handleFreshInstall();
                    }
                }
                else
                {
                    Logger.log(CheckUpdateService.this, Logger.LogLevel.INFO, "NV-CUS", "Event-INSTALL..", 2);

                    handleFreshInstall();
                }

                Logger.log(CheckUpdateService.this, Logger.LogLevel.INFO, "NV-CUS", "****Checking for App Update is completed****", 2);
            }
        };

        t.start();

        // stopSelf ends the service straight away, while the thread started above keeps running
        // its checks.
        this.stopSelf();
    }

}
