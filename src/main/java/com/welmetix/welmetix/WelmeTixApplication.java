/*
 * Entry point that ties the SDK to the host app. Used as the manifest application, onCreate marks
 * the manifest path and calls register; otherwise a host app calls register itself. register
 * requests the install referrer if none is stored and installs NVActivityLifeCycleCallbacks. It
 * then either starts Firebase, push and device registration at once, or sets eventFiredKey so that
 * those callbacks do it on the first activity start.
 */
package com.welmetix.welmetix;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.utils.Constants;

import java.util.List;

public  class WelmeTixApplication extends Application {

    /**
     * Set to true only on the background branch of register. Its value is also what gets written
     * under eventFiredKey.
     */
    static boolean inBackground = false;
    /**
     * Set only by onCreate. register uses it just to choose which log line to write.
     */
    private static boolean registeredViaManifest = false;

    public static void register(Application app) {
        if (registeredViaManifest) {
            Logger.log(app.getApplicationContext(), Logger.LogLevel.INFO, "NV-NVA", "App is registered with WelmeTix using Manifest.", 1);
        } else {
            Logger.log(app.getApplicationContext(), Logger.LogLevel.INFO, "NV-NVA", "App is registered with WelmeTix using FunctionCall.", 1);
        }

        try {
            InstallReferrerHandler referrerHandler = InstallReferrerHandler.create(app.getApplicationContext());
            // The referrer connection is made only when no referrer is stored yet.
            if (!referrerHandler.hasStoredReferrer())
                referrerHandler.connect();
        }
        catch (Exception e) {
            Logger.log(app.getApplicationContext(), Logger.LogLevel.ERROR, "NV-NVA", "Error3 = "+e, 0);
        }

        //Register ActivityLifecycleCallbacks Object for API>=14
        try {
            // Each call to register adds another callbacks object to the application.
            app.registerActivityLifecycleCallbacks(new NVActivityLifeCycleCallbacks());
        } catch (Exception e) {
            Logger.log(app.getApplicationContext(), Logger.LogLevel.ERROR, "NV-NVA", "Received error while registering with Activity-Lifecycle-Callbacks.\nError1 = " + e, 0);
        }

        // In the foreground, registration runs now. In the background it is deferred until
        // NVActivityLifeCycleCallbacks sees the first activity start.
        if (!isAppInBackground(app.getApplicationContext())) {

            FirebaseApp.initializeApp(app.getApplicationContext());
            WelmeTixApi.getInstance(app.getApplicationContext()).initPushService();
            WelmeTixApi.getInstance(app.getApplicationContext()).initDeviceRegistration();

        } else {
            try {
                Logger.log(app.getApplicationContext(), Logger.LogLevel.INFO, "NV-NVA", "Application --> BACKGROUND", 2);
                inBackground = true;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
                // Update shared preferences
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(Constants.eventFiredKey, inBackground);
                editor.apply();
            } catch (Exception e) {
                Logger.log(app.getApplicationContext(), Logger.LogLevel.ERROR, "NV-NVA", "Error2 = " + e, 1);
            }
        }
    }


    /**
     * Starts from true, so a missing ActivityManager or any exception reports the app as being in
     * the background. It returns false only when a foreground process lists this package, or when
     * the top task's top activity belongs to it.
     */
    private static boolean isAppInBackground(Context context) {
        boolean isInBackground = true;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null)
                return isInBackground;
            // API 21 and above scan running processes. Older levels look only at the top activity
            // of the most recent task.
            if (Build.VERSION.SDK_INT > 20) { // for API above KITKAT_WATCH
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String activeProcess : processInfo.pkgList) {
                            if (activeProcess.equals(context.getPackageName())) {
                                isInBackground = false;
                            }
                        }
                    }
                }
            } else { // for older APIs
                // Asking for one task returns only the most recent one, whose top activity decides
                // the result.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                ComponentName componentInfo = taskInfo.get(0).topActivity;
                if (componentInfo.getPackageName().equals(context.getPackageName())) {
                    isInBackground = false;
                }
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-NVA", "Error1 = " + e, 1);
        }
        return isInBackground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The flag is set before register runs, so register logs the manifest path.
        registeredViaManifest = true;
        register(this);
    }

}
