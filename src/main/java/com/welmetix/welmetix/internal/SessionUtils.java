/*
 * Static session and device helpers: building a session ID from the device ID, reading and saving
 * the Android ID, checking three runtime permissions, and resetting the app badge count on the
 * main thread. Session ID creation also fires a SessionApi request through the app context as a
 * side effect.
 */
package com.welmetix.welmetix.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.badge.BadgeUpdater;
import com.welmetix.welmetix.network.SessionApi;

public class SessionUtils 
{
	@SuppressLint("SimpleDateFormat")
	public static String generateSessionId(String deviceId)
	{
		try
		{
			// The ID is the device ID, a dash and the current time in milliseconds; with device ID
			// "abc" at 1234 ms it is "abc-1234".
			long currentTime = System.currentTimeMillis();
			if(deviceId != null && !deviceId.isEmpty())
			{
				Logger.log(Logger.LogLevel.INFO, "NV-C", "SessionID successfully generated for the New Session.", 0);
                // Runs on every successful generation, before the ID is returned; a null or empty
                // device ID skips it and yields null.
                new SessionApi(WelmeTixCore.getAppContext()).trigger();
				return deviceId+"-"+currentTime;
			}
			else
			{
				Logger.log(Logger.LogLevel.ERROR, "NV-C", "Error occurred while generating SessionID.", 0);
				return null;
			}
		} catch ( Exception e )
		{
			Logger.log(Logger.LogLevel.ERROR, "NV-C", "Error occurred while generating SessionID..\nDetails = "+e, 0);
			return null;
		}
	}
	@SuppressLint("HardwareIds")
	public static String getDeviceId(Context context)
	{
        String deviceId =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Logger.log(Logger.LogLevel.INFO, "NV-C", "DeviceID = "+deviceId, 1);
		// Saved under ANDROID_ID on each call, overwriting any earlier value.
		new PrefsHelper(context).putString("ANDROID_ID", deviceId);
		return deviceId;
	}

	public static class PermissionChecker
	{
		public static int checkWriteStoragePermission(Context context)
		{
			return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		public static int checkFineLocationPermission(Context context)
		{
			return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
		}

		public static int checkCoarseLocationPermission(Context context)
		{
			return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
		}

	}

	public static void resetBadgeCount(final Context context)
	{
        if(context != null)
        {
			try
			{
                // Posting to the main looper's handler lets callers on any thread reset the badge;
                // the count is written as 0 before BadgeUpdater.update is called, both inside the
                // same posted task.
                Handler mainHandlers = new Handler(context.getMainLooper());

                mainHandlers.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
						new PrefsHelper(context).putInt("badge_count", 0);
						BadgeUpdater.update(context);
                    }
                });
            }catch ( Exception e )
			{
                Logger.log(context, Logger.LogLevel.ERROR, "NV-C", "Error = "+e, 0);
            }
		}
		else
            Logger.log(context, Logger.LogLevel.ERROR, "NV-C", "Error => Found Context NULL.", 0);
    }
}
