/*
 * Prepares NotificationCompat builders and the sound, vibration and colour settings that go with
 * them. createNotificationBuilder() makes the builder and, from Android 8.0, first registers a
 * channel for it. applyVibration() adds a pattern to an existing builder or plays one directly.
 * getSoundUri() and getIconColor() resolve app resources with fallbacks, and the class keeps no
 * state beyond its lazily created instance.
 */
package com.welmetix.welmetix.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.utils.ResourceHelper;

public class PushNotificationBuilder
{
    private static PushNotificationBuilder instance;

    public static PushNotificationBuilder getInstance()
    {
        if (instance == null)
        {
            instance = new PushNotificationBuilder();
        }
        return instance;
    }

    /**
     * From API 26 the channel is created before the builder, since a notification tied to a
     * channel ID that was never created is not shown there.
     */
    public NotificationCompat.Builder createNotificationBuilder(String ntype, Context context)
    {
        NotificationCompat.Builder mBuilder;

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            String nvChannelID;
            String nvApp_packageName = context.getPackageName();
            SharedPreferences pref = context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
            // The brand id from the WelmeTix preferences defaults to 0 when unset and is part of
            // the channel ID, so each brand id gets its own channel.
            int nv_brandID = pref.getInt("bid", 0);
            String nv_appName = "nv_" + nv_brandID;
            try
            {
                PackageManager packageManager = context.getPackageManager();
                // The app label ends up only as the channel description, because setName below
                // replaces the channel name.
                nv_appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)).toString();
            } catch (Exception e)
            {
                Logger.log(Logger.LogLevel.ERROR, "NV-NB", "Error1 = " + e, 0);
            }
            // For example package com.example.app with bid 7 gives com.example.app_7; every ntype
            // shares this ID.
            nvChannelID = nvApp_packageName + "_" + nv_brandID;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(nvChannelID, nv_appName, importance);
            mChannel.setDescription(nv_appName);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            mChannel.setName("Notifications");
            // Android keeps a channel's sound and importance once it exists, so this silent, low
            // setting only takes effect when the call that first creates the ID has one of these
            // types.
            if (ntype.equals("UpdateNotificationService") || ntype.equals("UpdateCrouselPN"))
            {
                mChannel.setSound(null, null);
                mChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            }
            if (mNotificationManager != null)
            {
                mNotificationManager.createNotificationChannel(mChannel);
            }
            mBuilder = new NotificationCompat.Builder(context, nvChannelID);
        } else {
            mBuilder = new NotificationCompat.Builder(context);
        }
        return mBuilder;
    }

    /**
     * Only acts when the ringer is in vibrate mode and setVib is "1"; otherwise the builder comes
     * back unchanged.
     */
    public NotificationCompat.Builder applyVibration(Context context, NotificationCompat.Builder mBuilder, Bundle bundle)
    {
        String isSetVib = "0";
        boolean setDefaultVibMode = false;
        try
        {
            if (bundle != null && bundle.containsKey("setVib"))
            {
                isSetVib = bundle.getString("setVib");
            }
        } catch (Exception e)
        {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-NB", "Error2 = " + e, 0);
        }

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Custom vibration is only applied while the ringer is in vibrate mode
        if (audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
        {
            if (isSetVib != null && isSetVib.equals("1"))
            {
                try
                {
                    // A missing, empty or non-"p(" vibMode, or API 23 and lower, falls back to the
                    // builder's default pattern; a valid pattern is played at once on the Vibrator
                    // and is not set on the builder.
                    if (bundle.containsKey("vibMode"))
                    {

                        String mode = bundle.getString("vibMode");

                        if (mode == null || mode.isEmpty())
                        {
                            setDefaultVibMode = true;
                        } else if (!mode.startsWith("p("))
                        {
                            setDefaultVibMode = true;
                        }
                        else
                        {
                            // For "p(0,500,200,500)" the text between the first "(" and the last
                            // ")" gives {0,500,200,500}, played once since repeat is -1. An item
                            // with a space or a letter throws, is logged and leaves the builder
                            // with no pattern.
                            String patternValue = mode.substring(mode.indexOf("(") + 1, mode.lastIndexOf(")"));
                            String[] patternValue_list = patternValue.split(",");
                            long[] values = new long[patternValue_list.length];
                            for (int i = 0; i < patternValue_list.length; i++)
                            {
                                values[i] = Long.parseLong(patternValue_list[i]);
                            }
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                            {
                                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                if (vibrator != null && vibrator.hasVibrator())
                                {
                                    vibrator.vibrate(values, -1);
                                }
                            }
                            else
                            {
                                setDefaultVibMode = true;
                            }
                        }
                    } else
                    {
                        setDefaultVibMode = true;
                    }
                } catch (Exception e)
                {
                    Logger.log(context, Logger.LogLevel.ERROR, "NV-NB", "Error3 = " + e, 0);
                }

                if (setDefaultVibMode)
                {
                    mBuilder.setVibrate(new long[]{1000, 1000,1000, 1000,1000});
                }
            }
        }
        return mBuilder;
    }

    /**
     * A zero id means no raw resource of that name, which keeps the default notification sound;
     * otherwise an android.resource URI with the numeric id is built.
     */
    public Uri getSoundUri(Context context, String toneResource)
    {
        int mToneResource = ResourceHelper.getInstance(context).getRawResourceId(toneResource);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (mToneResource != 0)
        {
            alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + mToneResource);
        }
        return alarmSound;
    }

    /**
     * The same hex default is used when the push_small_icon_background lookup throws.
     */
    public int getIconColor(Context context)
    {
        int color = Color.parseColor("#a03844");
        try
        {
            color = ResourceHelper.getInstance(context).getColorOrDefault("push_small_icon_background", "#a03844");
        } catch (Exception e)
        {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-NB", "Error4 = " + e, 0);
        }
        return color;
    }
}
