/*
 * Tracks whether the app is visible by counting started activities, and runs the deferred push and
 * device registration on the first start. It starts a new session when the app returns after more
 * than WelmeTixCore.sessionTimeout seconds in the background. It also passes each created
 * activity's intent data to parseDeepLink. AutoStartHelper's dialog state is saved to the instance
 * bundle and restored from it, so the settings prompt can reopen after the activity is recreated.
 */
package com.welmetix.welmetix;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.SessionUtils;
import com.welmetix.welmetix.push.AutoStartHelper;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.Constants;

import java.util.concurrent.TimeUnit;

public class NVActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    /**
     * This counter is static, so every instance shares it. It rises in onActivityStarted and falls
     * in onActivityStopped, and zero means no activity is started.
     */
    private static int startedActivityCount = 0;
    /**
     * Only the first time the count is zero does this instance call onAppForeground. Later returns
     * from the background skip it.
     */
    private boolean firstStartPending = true;

    /**
     * Set when the last started activity stops, and read on the next resume to measure how long
     * the app was in the background.
     */
    private long stopTimeMillis;
    /**
     * Marks that a stop time is waiting to be measured by onActivityResumed.
     */
    private boolean sessionStopped = false;

    /**
     * The exception handler also skips clearing the flag, so if any of the init calls throws, the
     * flag stays true in preferences.
     */
    private void onAppForeground(Activity activity)
    {
        try {
            Logger.log(activity, Logger.LogLevel.INFO, "NV-ALCCs", "Now App in Foreground", 0);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // Fetch From SharedPreferences
            boolean hitRegisterMethod = prefs.getBoolean(Constants.eventFiredKey, false);
            // WelmeTixApplication.register sets this flag when the app was in the background
            // at that time; the registration it deferred runs here.
            if (hitRegisterMethod) {
                Logger.log(activity, Logger.LogLevel.INFO, "NV-ALCCs", "Going to call register method", 1);

                // Firebase is initialized before push and device registration, in the same order
                // that WelmeTixApplication.register uses.
                FirebaseApp.initializeApp(activity);
                WelmeTixApi.getInstance(activity).initPushService();
                WelmeTixApi.getInstance(activity).initDeviceRegistration();

                // Clear the flag so registration is not repeated
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(Constants.eventFiredKey, false);
                editor.apply();
            }
        } catch (Exception e) {
            Logger.log(activity, Logger.LogLevel.ERROR, "NV-ALCCs", "Error1 = " + e, 0);
        }
    }

    private void recordStopTime(Activity activity)
    {
        stopTimeMillis = System.currentTimeMillis();
        sessionStopped = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        // Runs for every created activity, not only the launch activity.
        Uri uri = activity.getIntent().getData();
        WelmeTixApi.getInstance(activity).parseDeepLink(uri);

        try {
            // A non-null bundle means the activity is being recreated, so the values written in
            // onActivitySaveInstanceState are restored.
            if (savedInstanceState != null) {
                AutoStartHelper.configChangeFlag = savedInstanceState.getInt("nv_configChangeFlag");
                AutoStartHelper.isPermissionDialogCancelled = savedInstanceState.getBoolean("nv_as_isDialogCancelled");
            }

            // onActivitySaveInstanceState always sets configChangeFlag to 1. So after any save and
            // recreation, the brand settings open again unless the dialog was cancelled.
            if (AutoStartHelper.configChangeFlag == 1 && !AutoStartHelper.isPermissionDialogCancelled)
            {
                String manufacturer = Build.BRAND.toLowerCase();
                AutoStartHelper.openSettingsForBrand(manufacturer);
            }
        }
        catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ALCCs", "Error2 = " + e, 0);
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        if (startedActivityCount == 0 && firstStartPending)
        {
            // app launch detected
            firstStartPending = false;

            onAppForeground(activity);
        }

        // The count is incremented after the check, so the very first start sees zero.
        startedActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        AppUtils.updateActivityName(activity);

        // check to see if session has ended and handle it
        if (sessionStopped)
        {
            // Resetting here means only the first resume after a stop is measured.
            sessionStopped = false;

            // get the resume time and check
            // how much time passed since app close
            long resumeTimeMillis = System.currentTimeMillis();
            // Time since the last visible activity stopped; with sessionTimeout 30 the limit is 30000
            // ms, so a 45000 ms gap starts a new session.
            long backgroundTimeMillis = resumeTimeMillis - stopTimeMillis;
            Logger.log(Logger.LogLevel.INFO, "NV-ALCCs", "Session Resumed After " + TimeUnit.MILLISECONDS.toSeconds(backgroundTimeMillis) + " Second(s).", 2);

            // if the app stayed in background longer than the session timeout
            // generate a new session id
            if (backgroundTimeMillis > TimeUnit.SECONDS.toMillis(WelmeTixCore.sessionTimeout))
            {
                SharedPreferences preferences = activity.getSharedPreferences("WelmeTix", 0);
                // The Android ID is read from the WelmeTix preferences and may be null if it was
                // never stored. The null check below only affects the log message.
                WelmeTixCore.sessionId = SessionUtils.generateSessionId(preferences.getString("ANDROID_ID", null));

                Logger.log(activity, Logger.LogLevel.INFO, "NV-ALCCs", "SessionID = " + WelmeTixCore.sessionId, 1);

                if (WelmeTixCore.sessionId != null)
                {
                    Logger.log(activity, Logger.LogLevel.INFO, "NV-ALCCs", "<<NV-New-Session-Started>>", 1);
                }
            }
            else
            {
                Logger.log(activity, Logger.LogLevel.INFO, "NV-ALCCs", "<<NV-Previous-Session-Resumed>>", 0);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

        // Dismissing the permission dialog on pause keeps it from staying attached to an activity
        // that is leaving the screen.
        if (AutoStartHelper.permissionDialog != null && AutoStartHelper.permissionDialog.isShowing())
        {
            AutoStartHelper.permissionDialog.dismiss();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

        startedActivityCount--;

        // When moving from activity A to B, B starts before A stops, so the count goes 1 to 2 to 1
        // and no stop time is recorded. Only the last visible activity stopping records one.
        if (startedActivityCount == 0)
        {
            recordStopTime(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        try {
            // The flag is set on every save and stored together with the cancelled state, which
            // onActivityCreated reads back when the activity is recreated.
            AutoStartHelper.configChangeFlag = 1;
            if (outState != null) {
                outState.putInt("nv_configChangeFlag", AutoStartHelper.configChangeFlag);
                outState.putBoolean("nv_as_isDialogCancelled", AutoStartHelper.isPermissionDialogCancelled);
            }
        }
        catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-ALCCs", "Error3 = " + e, 0);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
