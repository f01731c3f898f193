/*
 * Turns incoming push payloads into system notifications. onHandleWork stores the push's ids, tag
 * and app icon in fields. It then either re-schedules a snoozed intent through an alarm and
 * cancels the shown notification, or raises the badge count, hands the payload by its type to the
 * standard, big-picture, carousel or other notifiers, and reports a view. showNotification builds
 * and posts the notification with its tap and button intents, then reposts it from the main thread
 * once the large icon is known. The download tasks call back into showNotification or the carousel
 * code, reading fields such as tag, mBuilder and payloadJson as the latest push left them.
 */
package com.welmetix.welmetix.push;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.badge.BadgeUpdater;
import com.welmetix.welmetix.carousel.ImageDownloadTask;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.OpenUrlService;
import com.welmetix.welmetix.internal.PrefsHelper;
import com.welmetix.welmetix.interfaces.BitmapAsyncResponse;
import com.welmetix.welmetix.network.StatsSender;
import com.welmetix.welmetix.push.crousel.CarouselNotification;
import com.welmetix.welmetix.push.rate.RatingPushNotification;
import com.welmetix.welmetix.push.richpush.RichPushNotifier;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.Constants;
import com.welmetix.welmetix.utils.DateUtils;
import com.welmetix.welmetix.utils.ResourceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work arrives through JobIntentService, so onHandleWork runs on a background thread. The
 * AsyncTask callbacks and the posted runnables run on the main thread, and both sides read and
 * write the same instance fields.
 */
public class  PushIntentService extends JobIntentService {

    /**
     * Per-push values filled from the intent extras. Because they are instance fields, each push
     * overwrites the previous push's values, and code that runs later on the main thread sees
     * whatever was written last.
     */
    String tag, message, sound,  summary= null, title, journeyInfo = null, actionExtra = null;
    String btnTargetOne = null, btnTargetTwo = null, pushType = null;
    /**
     * Click intents for the notification body and its two action buttons; showNotification
     * reassigns them on each call.
     */
    Intent intentOne = null, contentIntent = null, openIntentTwo = null;
    PendingIntent pendingIntentOne, pendingIntentTwo = null;
    Notification notification;
    /**
     * Kept as a field so the main-thread runnable in showNotification and LargeIconDownloader can
     * set the large icon on the same builder and post it again under the same id.
     */
    NotificationCompat.Builder mBuilder;
    /**
     * The app icon from ResourceHelper, set in onHandleWork. It is used wherever a payload icon
     * cannot be resolved or downloaded.
     */
    Bitmap largeIcon;
    NotificationManager mNotificationManager;
    Context context;
    /**
     * The payload's nid extra. showNotification parses it as the integer notification id, and
     * showCrouselNotification builds its file names from it.
     */
    String notificationId = null;
    AppUtils fileStore;
    PushNotificationBuilder builderHelper;
    /**
     * Holds PUSH-NID and a dump of the extras, attached to log entries so each log line can be
     * matched to its push. onHandleWork rebuilds it at the start of every call.
     */
    JSONObject payloadJson;

    /**
     * Reports a "views" event for the given push and session ids, using the WelmeTix
     * preferences.
     */
    private void sendViewStats(Context context, String push_id, String sessId) {
        // The preferences come from this service, not from the context argument, which is only
        // passed on to StatsSender.
        SharedPreferences settings = getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);

        new StatsSender(context,settings, push_id, sessId,"views","","").sendStats();
    }

    /**
     * Called by onHandleWork for a snooze coming back from a button, with TIME already removed
     * from the intent, so when the alarm delivers it the push takes the normal display path.
     */
    private void scheduleAlarm(long interval, Context context, Intent intent) {

        // Re-deliver the intent to this service after the given number of seconds
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The request code is the current time truncated to int, so snoozes scheduled at different
        // milliseconds get distinct PendingIntents rather than replacing one another.
        PendingIntent pIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), intent, Constants.immutableFlag);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Without an AlarmManager nothing is scheduled, and the caller still goes on to cancel the
        // visible notification.
        if (alarmManager != null) {
            // interval is in seconds and is converted to milliseconds, so an interval of 900 fires
            // 900000 ms after now. RTC_WAKEUP lets the alarm wake the device.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (interval * 1000), pIntent);
        }
    }

    /**
     * Builds and posts one notification from the intent extras, using notiStyle in place of the
     * big-text style when it is not null. push_id must parse as an int because it becomes the
     * notification id, and a non-empty tag is paired with it. The notification is posted once with
     * the app icon and again from the main thread once the payload icon is resolved. Any exception
     * not caught by an inner handler ends the method and is logged as Error30.
     */
    private void showNotification(Context context, Intent intent, NotificationCompat.Style notiStyle, String push_id, String sessId, String actionParamsArray)
    {
        try{
            // Bundle.getString returns null for a missing key, so the small try blocks guard
            // against failures such as null extras. The message read itself relies on the outer
            // catch.
            message = intent.getExtras().getString("message");
            try {
                sound = intent.getExtras().getString("sound");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error4 = " + e, 0);
            }
            try {
                summary = intent.getExtras().getString("summary");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error5 = " + e, 0);
            }

            try {
                btnTargetOne = intent.getExtras().getString("btnTargetOne");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error6 = " + e, 0);
            }
            try {
                btnTargetTwo = intent.getExtras().getString("btnTargetTwo");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error7 = " + e, 0);
            }

            try {
                actionExtra = intent.getExtras().getString("actionExtra");
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error8 = " + e, 0);
            }

            // A missing message, title, url or target becomes an empty string, so the equals
            // checks below cannot throw on null.
            if (message == null) {
                message = "";
            }
            title = intent.getExtras().getString("title");
            if (title == null) {
                title = "";
            }
            String url = intent.getExtras().getString("url");
            if (url == null) {
                url = "";
            }
            String target = intent.getExtras().getString("target");
            if (target == null) {
                target = "";
            }


            // A push without a title, including one with no title extra at all, is not shown. The
            // service is asked to stop and nothing is posted.
            if (title.equals("")) {
                super.stopSelf();
                return;
            }

            // The id the notification is posted under. It is stored on snooze intents as notiID
            // for the later cancel.
            int notiID = Integer.parseInt(push_id);

            // Action Button Details
            String btnTitleOne = intent.getExtras().getString("btnTitleOne");
            // A button is added only when both its title and its URL are non-empty. Its target
            // comes from btnTargetOne or btnTargetTwo, read above.
            String btnUrlOne = intent.getExtras().getString("btnUrlOne");
            String btnTitleTwo = intent.getExtras().getString("btnTitleTwo");
            String btnUrlTwo = intent.getExtras().getString("btnUrlTwo");

            mBuilder = builderHelper.createNotificationBuilder("", context);

            // Priority 1 is NotificationCompat.PRIORITY_HIGH. setOnlyAlertOnce stops the later
            // reposts under the same id, made when the large icon arrives, from sounding or
            // vibrating again. The big-text style set here is replaced further down when a style
            // is passed in.
            mBuilder.setContentTitle(title)
            .setContentText(message)
                    .setLargeIcon(largeIcon)
            .setSmallIcon(R.drawable.sm_push_logo)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setPriority(1)
            .setOnlyAlertOnce(true);
            // The sub text is set only for a non-empty summary, so an absent summary leaves the
            // header without one.
            if(summary != null && !summary.isEmpty()) {
                mBuilder.setSubText(summary);
            }

            Boolean default_monoIconImg = false;
            // An explicit monoIcon extra takes precedence, and if it is present but empty, or names
            // no drawable, the default logo is used. Without the extra, the app can name a drawable
            // through the string resource nv_monoImageName. getIdentifier returns 0 when no such
            // resource exists.
            if (intent.hasExtra("monoIcon")) {
                String monoIconImgName = intent.getExtras().getString("monoIcon");
                // Example: a monoIcon of "ic_bell" with no drawable of that name gives an id of 0
                // and falls back to the default logo, the same as an empty value.
                if(monoIconImgName != null && !monoIconImgName.equals("")) {
                    int monoIconID = getResources().getIdentifier(monoIconImgName, "drawable", getPackageName());
                    if (monoIconID != 0) {
                        mBuilder.setSmallIcon(monoIconID);
                    } else {
                        default_monoIconImg = true;
                    }
                }else {
                    default_monoIconImg = true;
                }
            } else {
                // Get the mono icon name from string resources
                int monoIconImgNameID = getResources().getIdentifier("nv_monoImageName", "string", getPackageName());
                // Here 0 means the app defines no nv_monoImageName string. Otherwise the string's
                // value is looked up as a drawable name in a second step.
                if(monoIconImgNameID != 0) {
                    String monoIconImgName = getString(monoIconImgNameID);

                    // Get monoImage ID using Image Name
                    int monoIconID = getResources().getIdentifier(monoIconImgName, "drawable", getPackageName());
                    if (monoIconID != 0) {
                        mBuilder.setSmallIcon(monoIconID);
                    } else {
                        default_monoIconImg = true;
                    }
                }else {
                    default_monoIconImg = true;
                }
            }

            // If Mono Image ID is not found, get drawable.sm_push_logo/drawable.sm_push
            if(default_monoIconImg == true) {
                // Lollipop and later use the sm_push_logo drawable, and older versions use
                // sm_push. If the lookup fails, the icon set in the builder chain stays.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int smallIconID = context.getResources().getIdentifier("sm_push_logo", "drawable", context.getPackageName());
                    if (smallIconID != 0) {
                        mBuilder.setSmallIcon(smallIconID);
                    }
                } else {
                    int smallIconID = context.getResources().getIdentifier("sm_push", "drawable", context.getPackageName());
                    if (smallIconID != 0) {
                        mBuilder.setSmallIcon(smallIconID);
                    }
                }
            }

            // Background Color for Small Icon
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // The accent colour applies from API 20. It comes from the app's
                // push_small_icon_background colour resource; if that resource is missing or
                // cannot be read, a fixed fallback colour is used.
                int icon_bg_colorID = context.getResources().getIdentifier("push_small_icon_background", "color", context.getPackageName());
                if(icon_bg_colorID != 0) {
                    try {
                        int bgColor = context.getResources().getColor(icon_bg_colorID);
                        mBuilder.setColor(bgColor);
                    }catch (Exception e) {
                        mBuilder.setColor(Color.parseColor("#a03844"));
                    }
                }else {
                    mBuilder.setColor(Color.parseColor("#a03844"));
                }
            }


            // Check for sound or any other configurations if specified
            mBuilder = builderHelper.applyVibration(context, mBuilder, intent.getExtras());
            // Vibration settings come from the whole extras bundle. The sound extra, possibly
            // null, is turned into a URI by PushNotificationBuilder.
            mBuilder.setSound(builderHelper.getSoundUri(context, sound));

            notification = mBuilder.build();
            // Close system dialogs such as the notification shade
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));


            // Intent for a tap on the notification itself
            try {
                // Target "0" opens TempActivity through a task stack and passes the URL as
                // NextActivity. Targets "1" to "4" hand the URL and the target to OpenUrlService.
                // clickType and callToAction mark which part was tapped: 0 for the body, 1 and 2
                // for the buttons. Any other target leaves the body without a tap action.
                contentIntent = null;
                if (target.equals("0")) {
                    try {
                        // TempActivity is loaded by name. If that fails, contentIntent stays null
                        // and each later putExtra on it throws and is logged, so those steps are
                        // skipped one by one.
                        contentIntent = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                        contentIntent.putExtra("NextActivity", url);
                        contentIntent.putExtra("actionParamsArray", actionParamsArray);

                        contentIntent.putExtra("clickType", "0");
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error11 = " + e, 0);
                    }

                    try {
                        contentIntent.putExtra("callToAction", 0);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error12 = " + e, 0);
                    }


                    try {
                        contentIntent.putExtra("actionExtra", actionExtra);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error13 = " + e, 0);
                    }
                } else if (target.equals("1") || target.equals("2") || target.equals("3") || target.equals("4")) {
                    // These targets go to OpenUrlService, which is started as a service below
                    // rather than through a task stack. It receives the target value together with
                    // the URL.
                    contentIntent = new Intent(context, OpenUrlService.class);
                    contentIntent.putExtra("target", target);
                    contentIntent.putExtra("url", url);
                    contentIntent.putExtra("clickType", "0");
                }

                try {
                    // journeyInfo, nid, tag and sid ride on whichever intent was chosen. With a
                    // target outside 0 to 4, contentIntent is null: this line throws and is
                    // logged, and the nid line then throws into the outer handler, so tag and sid
                    // are skipped.
                    contentIntent.putExtra("journeyInfo", journeyInfo);
                } catch (Exception e) {
                    Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error14 = " + e, 0);
                }

                if (push_id != null) {
                    contentIntent.putExtra("nid", push_id);
                }
                if (tag != null) {
                    contentIntent.putExtra("tag", tag);
                }
                if (sessId != null) {
                    contentIntent.putExtra("sid", sessId);
                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error15 = " + e, 0);
            }

            TaskStackBuilder stackBuilderOne, stackBuilderTwo, stackBuilder;

            // Separate stack builders keep the body and each button from sharing one back stack of
            // intents.
            stackBuilderOne = TaskStackBuilder.create(context);
            stackBuilderTwo = TaskStackBuilder.create(context);
            stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(contentIntent);

            // Target 0 gets an activity PendingIntent from the task stack, and targets 1 to 4 get
            // a service PendingIntent. With no contentIntent, the body gets no content intent.
            // Request codes are the current time, plus 1 and plus 2 for the buttons, so the three
            // PendingIntents of one call stay distinct: at time t they use t, t + 1 and t + 2.
            PendingIntent resultPendingIntent = null;
            // call to def activity
            if (target.equals("0")) {
                // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so
                // a repeated request code carries the newest URL and ids.
                resultPendingIntent = stackBuilder.getPendingIntent((int) System.currentTimeMillis(), PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
            } else if (contentIntent != null) {
                resultPendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), contentIntent, Constants.immutableFlag);
            }

            mBuilder.setContentIntent(resultPendingIntent);

            try {

                if (btnTitleOne != null && btnUrlOne != null) {
                    if (!btnTitleOne.isEmpty() && !btnUrlOne.isEmpty()) {

                        try {
                            // pendingIntentOne is reset for this push. A null btnTargetOne makes
                            // the equals call below throw, and then Error22 is logged and this
                            // button is left out.
                            pendingIntentOne = null;
                            // finding target of options
                            if (btnTargetOne.equals("0")) {
                                try {
                                    intentOne = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                                    intentOne.putExtra("NextActivity", btnUrlOne);
                                    intentOne.putExtra("actionParamsArray", actionParamsArray);

                                    intentOne.putExtra("clickType", "1");

                                    try {
                                        intentOne.putExtra("journeyInfo", journeyInfo);
                                    } catch (Exception e) {
                                        Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error16 = " + e, 0);
                                    }

                                    try {
                                        intentOne.putExtra("callToAction", 1);
                                    } catch (Exception e) {
                                        Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error17 = " + e, 0);
                                    }

                                    try {
                                        intentOne.putExtra("actionExtra", actionExtra);
                                    } catch (Exception e) {
                                        Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error18 = " + e, 0);
                                    }

                                    if (tag != null) {
                                        intentOne.putExtra("tag", tag);
                                    }
                                    if (push_id != null) {
                                        intentOne.putExtra("nid", push_id);
                                    }

                                    if (sessId != null) {
                                        intentOne.putExtra("sid", sessId);
                                    }

                                    // call to def activity
                                    stackBuilderOne.addNextIntent(intentOne);
                                    pendingIntentOne = stackBuilderOne.getPendingIntent((int) System.currentTimeMillis() + 1, PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
                                } catch (Exception e) {
                                    Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error19 = " + e, 0);
                                }
                            } else if (btnTargetOne.equals("5")) {
                                // Target 5 is a snooze, and btnUrlOne holds a delay in seconds,
                                // not a URL. The received intent itself gets TIME and notiID and
                                // is wrapped in a service PendingIntent. When it comes back,
                                // onHandleWork sees a non-zero TIME, schedules the alarm and
                                // cancels this notification. Example: a btnUrlOne of "600" snoozes
                                // for 600 seconds. A non-numeric value throws, Error22 is logged
                                // and the button is left out. Because the intent is changed in
                                // place, these extras stay on it for the rest of this call.
                                intentOne = intent;
                                intentOne.putExtra("TIME", Long.parseLong(btnUrlOne));
                                intentOne.putExtra("notiID", notiID);
                                stackBuilderOne.addNextIntent(intentOne);
                                pendingIntentOne = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1, intentOne, Constants.immutableFlag);

                            } else {
                                try {
                                    // Other button targets go to OpenUrlService. Unlike the body
                                    // intent, this one also carries notiID.
                                    intentOne = new Intent(context, OpenUrlService.class);
                                    intentOne.putExtra("target", btnTargetOne);
                                    intentOne.putExtra("url", btnUrlOne);
                                    intentOne.putExtra("notiID", notiID);

                                    intentOne.putExtra("clickType", "1");

                                    try {
                                        intentOne.putExtra("journeyInfo", journeyInfo);
                                    } catch (Exception e) {
                                        Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error20 = " + e, 0);
                                    }

                                    if (tag != null) {
                                        intentOne.putExtra("tag", tag);
                                    }
                                    if (push_id != null) {
                                        intentOne.putExtra("nid", push_id);
                                    }

                                    if (sessId != null) {
                                        intentOne.putExtra("sid", sessId);
                                    }

                                    pendingIntentOne = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1, intentOne, Constants.immutableFlag);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // An icon id of 0 adds the action with no icon.
                            mBuilder.addAction(0, btnTitleOne, pendingIntentOne);
                        } catch (Exception e) {
                            Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error22 = " + e, 0);
                        }


                    }
                }


                // Button two follows the same rules as button one, with clickType "2",
                // callToAction 2 and the plus-2 request code. A null btnTargetTwo throws on
                // equals, and then Error29 is logged and the button is left out.
                if (btnTitleTwo != null && btnUrlTwo != null) {
                    if (!btnTitleTwo.isEmpty() && !btnUrlTwo.isEmpty()) {

                        try {
                            // finding target of options
                            if (btnTargetTwo.equals("0")) {
                                try {
                                    openIntentTwo = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                                    openIntentTwo.putExtra("NextActivity", btnUrlTwo);
                                    openIntentTwo.putExtra("actionParamsArray", actionParamsArray);

                                    openIntentTwo.putExtra("clickType", "2");

                                    try {
                                        openIntentTwo.putExtra("journeyInfo", journeyInfo);
                                    } catch (Exception e) {
                                        Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error24 = " + e, 0);
                                    }

                                    try {
                                        openIntentTwo.putExtra("callToAction", 2);
                                    } catch (Exception e) {
                                        Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error25 = " + e, 0);
                                    }


                                    try {
                                        openIntentTwo.putExtra("actionExtra", actionExtra);
                                    } catch (Exception e) {
                                        Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error26 = " + e, 0);
                                    }

                                    if (tag != null) {
                                        openIntentTwo.putExtra("tag", tag);
                                    }
                                    if (push_id != null) {
                                        openIntentTwo.putExtra("nid", push_id);
                                    }

                                    if (sessId != null) {
                                        openIntentTwo.putExtra("sid", sessId);
                                    }

                                    // call to def activity
                                    stackBuilderTwo.addNextIntent(openIntentTwo);
                                    pendingIntentTwo = stackBuilderTwo.getPendingIntent((int) System.currentTimeMillis() + 2, PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
                                } catch (Exception e) {
                                    Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error23 = " + e, 0);
                                }
                            } else if (btnTargetTwo.equals("5")) {
                                openIntentTwo = intent;
                                // Same snooze rule as button one, with btnUrlTwo as the delay in
                                // seconds, written into the same received intent.
                                openIntentTwo.putExtra("TIME", Long.parseLong(btnUrlTwo));
                                openIntentTwo.putExtra("notiID", notiID);
                                stackBuilderOne.addNextIntent(openIntentTwo);
                                pendingIntentTwo = PendingIntent.getService(context, (int) System.currentTimeMillis() + 2, openIntentTwo, Constants.immutableFlag);

                            } else {
                                try {
                                    openIntentTwo = new Intent(context, OpenUrlService.class);
                                    openIntentTwo.putExtra("target", btnTargetTwo);
                                    openIntentTwo.putExtra("url", btnUrlTwo);

                                    openIntentTwo.putExtra("clickType", "2");

                                    try {
                                        openIntentTwo.putExtra("journeyInfo", journeyInfo);
                                    } catch (Exception e) {
                                        Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error27 = " + e, 0);
                                    }

                                    if (tag != null) {
                                        openIntentTwo.putExtra("tag", tag);
                                    }
                                    if (push_id != null) {
                                        openIntentTwo.putExtra("nid", push_id);
                                    }

                                    if (sessId != null) {
                                        openIntentTwo.putExtra("sid", sessId);
                                    }

                                    pendingIntentTwo = PendingIntent.getService(context, (int) System.currentTimeMillis() + 2, openIntentTwo, Constants.immutableFlag);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            mBuilder.addAction(0, btnTitleTwo, pendingIntentTwo);
                        } catch (Exception e) {
                            Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error29 = " + e, 0);
                        }
                    }
                }

                // A style from the big-picture path replaces the big-text style, and with null the
                // big-text style stays.
                if (notiStyle != null) {
                    mBuilder.setStyle(notiStyle);
                }

                // A notification is identified by the pair of tag and id. With a non-empty tag
                // both are used, otherwise the id alone, so a later post with the same pair
                // replaces this one rather than adding a second.
                notification = mBuilder.build();
                if (tag != null && !tag.equals("") && !tag.isEmpty()) {
                    mNotificationManager.notify(tag, Integer.parseInt(push_id), notification);
                } else {
                    mNotificationManager.notify(Integer.parseInt(push_id), notification);
                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error52 = " + e, 0);
            }

            try {
                // The large icon is resolved on the main thread, where AsyncTask.execute is
                // called. notiID, push_id and intent are captured now, but tag, mBuilder and
                // notification are fields read when the runnable runs, so a push handled in
                // between changes what this repost uses.
                Handler mainHandler = new Handler(context.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Boolean default_largeIconImg = false;
                        // A name ending in .jpg, .jpeg or .png is downloaded as a URL, and any
                        // other non-empty name is looked up as a drawable. An empty, missing or
                        // unknown name keeps the app icon. Example: "promo.png" starts
                        // LargeIconDownloader, while "ic_sale" with a matching drawable is decoded
                        // and posted at once.
                        if (intent.hasExtra("icon")) {
                            String largeIconImgName = intent.getExtras().getString("icon");
                            int largeIconID = getResources().getIdentifier(largeIconImgName, "drawable", getPackageName());

                            if(largeIconImgName != null && !largeIconImgName.isEmpty()) {
                                if (largeIconImgName.endsWith(".jpg") || largeIconImgName.endsWith(".jpeg") || largeIconImgName.endsWith(".png")){
                                    // The download task reposts the notification itself when it
                                    // finishes, so this branch posts nothing here.
                                    new LargeIconDownloader(mBuilder, mNotificationManager, notiID).execute(largeIconImgName);
                                } else {
                                    if(largeIconID != 0) {
                                        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), largeIconID);
                                        mBuilder.setLargeIcon(bm);

                                        notification = mBuilder.build();
                                        if (tag != null && !tag.equals("") && !tag.isEmpty()) {
                                            mNotificationManager.notify(tag, Integer.parseInt(push_id), notification);
                                        } else {
                                            mNotificationManager.notify(Integer.parseInt(push_id), notification);
                                        }
                                    }else {

                                        Logger.log(Logger.LogLevel.INFO, "NV-PGIS","Value in \"icon\" key is not a URL nor Drawable. So, AppIcon will be displayed.", 0, payloadJson);
                                        default_largeIconImg = true;
                                    }
                                }
                            }else {

                                Logger.log(Logger.LogLevel.INFO, "NV-PGIS","\"icon\" key is NULL/Empty. So, AppIcon will be displayed.", 0, payloadJson);
                                default_largeIconImg = true;
                            }
                        } else {

                            Logger.log(Logger.LogLevel.INFO, "NV-PGIS","\"icon\" key not found in Payload. So, AppIcon will be displayed.", 0, payloadJson);
                            default_largeIconImg = true;
                        }

                        // The fallback reposts with the app icon, the same icon as the first post.
                        if(default_largeIconImg == true) {
                            mBuilder.setLargeIcon(largeIcon);

                            notification = mBuilder.build();
                            if (tag != null && !tag.equals("") && !tag.isEmpty()) {
                                mNotificationManager.notify(tag, Integer.parseInt(push_id), notification);
                            } else {
                                mNotificationManager.notify(Integer.parseInt(push_id), notification);
                            }
                        }
                    }
                };

                mainHandler.post(myRunnable);
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS", "Error = " +e, 0, payloadJson);
            }
        }catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS", "Error30 = " +e, 0);
        }
    }


    /**
     * Downloads a large icon from a URL and reposts the notification with it. The repost uses the
     * id it is given and the tag field as it is when the task is made, so a push handled while the
     * download runs does not change which notification is replaced.
     */
    @SuppressLint("StaticFieldLeak")
    public class LargeIconDownloader extends AsyncTask<String, Void, Bitmap>
    {

        /**
         * One task is made per download, so in and myBitmap belong to that single fetch.
         */
        InputStream in = null;
        Bitmap myBitmap = null;
        NotificationCompat.Builder builder;
        NotificationManager notificationManager;
        int id;
        String notiTag;

        public LargeIconDownloader(NotificationCompat.Builder mBuilder, NotificationManager mNotificationManager, int notiID){
            builder = mBuilder;
            notificationManager = mNotificationManager;
            id = notiID;
            notiTag = tag;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // On any failure, such as a bad URL or an unreadable stream, the error is logged and
            // null is returned. BitmapFactory.decodeStream also returns null for data it cannot
            // decode as an image.
            try {
                URL url = new URL(urls[0]);
                in = url.openStream();
                myBitmap = BitmapFactory.decodeStream(in);


            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS", "Error31 = " +e, 2, payloadJson);

            }
            return myBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            super.onPostExecute(result);

            try{

                // A null result falls back to the app icon, so the repost happens either way.
                if(result != null){
                    builder.setLargeIcon(result);
                }else {
                    builder.setLargeIcon(largeIcon);
                }

                // The built notification is also written to the outer notification field.
                notification = builder.build();

                // Same tag-and-id rule as showNotification, using the copies taken when the task
                // was made.
                if(notiTag != null && !notiTag.equals("") && !notiTag.isEmpty()) {
                    notificationManager.notify(notiTag, id, notification);
                }else {
                    notificationManager.notify(id, notification);
                }

            }
            catch (Exception e)
            {
                Logger.log(PushIntentService.this, Logger.LogLevel.ERROR, "NV-PGIS","Error32 = "+e, 0);
            }

        }
    }



    // Download Big Image for Big Picture Style
    @SuppressLint("StaticFieldLeak")
    public class BigPictureDownloader extends AsyncTask<String, Void, Bitmap>
    {
        /**
         * The push's context, intent, ids and action params are held until onPostExecute, where
         * they are passed to showNotification unchanged.
         */
        NotificationCompat.BigPictureStyle bigPictureStyle;
        Context ctx;
        Intent pushIntent;
        String nid;
        String sid;
        String actionParams;

        public BigPictureDownloader(NotificationCompat.BigPictureStyle bigPictureStyle, Context context, Intent intent, String pushId, String sessId, String actionParamsArray){
            this.bigPictureStyle = bigPictureStyle;
            ctx = context;
            pushIntent = intent;
            nid = pushId;
            sid = sessId;
            actionParams = actionParamsArray;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            InputStream in = null;
            Bitmap myBitmap = null;
            // Only IOException is caught. A malformed URL raises MalformedURLException, one of its
            // subclasses, so it is logged and null is returned.
            try {
                URL url = new URL(urls[0]);
                in = url.openStream();
                myBitmap = BitmapFactory.decodeStream(in);


            } catch (IOException e) {
                Logger.log(ctx, Logger.LogLevel.ERROR, "NV-PGIS","Error33 = " + e, 0, payloadJson);
            }
            return myBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            super.onPostExecute(result);

            // A picture that cannot be downloaded or decoded still shows the push, as a standard
            // big-text notification.
            if(result != null) {
                bigPictureStyle.bigPicture(result);
                showNotification(ctx, pushIntent, bigPictureStyle, nid, sid, actionParams);
            }else {

                Logger.log(ctx, Logger.LogLevel.INFO, "NV-PGIS","RichImage is not downloaded. So, displayed as Standard.", 0, payloadJson);

                showNotification(ctx, pushIntent, null, nid, sid, actionParams);
            }
        }
    }

    // Show a Big Picture notification, from a saved image or from a downloaded one

    private void showBigPictureNotification(Context context, Intent intent, String pushId, String sessId, String actionParamsArray)
    {
        // The summary line depends on the Android version. Above API 23 it is the message; at 23
        // and below the summary is preferred and the message is the fallback. Example: a summary
        // of "Sale" with a message of "Hi" shows "Hi" on API 24 and "Sale" on API 23.
        String bigImgBitmap = "", bigUrl = "";
        NotificationCompat.BigPictureStyle style;

        String message = intent.getExtras().getString("message");
        String summary = intent.getExtras().getString("summary");

        style = new NotificationCompat.BigPictureStyle();

        if(Build.VERSION.SDK_INT > 23){
            if (message != null && !message.isEmpty()) {
                style.setSummaryText("" + message);
            }
        }else {
            if (summary != null && !summary.isEmpty()) {
                style.setSummaryText("" + summary);
            } else if (message != null && !message.isEmpty()) {
                style.setSummaryText("" + message);
            }
        }

        // If bigImgBitmap key is present in Intent
        if(intent.hasExtra("bigImgBitmap")){
            // bigImgBitmap is a file name in CrouselFolder, set by the carousel path when only one
            // image was saved. Loading it is synchronous, so the notification is shown at once.
            bigImgBitmap = intent.getExtras().getString("bigImgBitmap");
            // Load the saved image from the carousel folder
            Bitmap myBitmap = fileStore.loadImage(bigImgBitmap, "CrouselFolder");

            // Set the Big Picture Style
            style.bigPicture(myBitmap);
            showNotification(context, intent, style, pushId, sessId, actionParamsArray);
        }else {
            // Without a saved image the picture is fetched from bigUrl in the background, and
            // BigPictureDownloader shows the notification when the download ends.
            bigUrl = intent.getExtras().getString("bigUrl");
            new BigPictureDownloader(style, context, intent, pushId, sessId, actionParamsArray).execute(bigUrl);
        }
    }

    /**
     * Uses this service as the context and passes no style, so the result is the big-text
     * notification.
     */
    private void showStandardNotification(Intent intent, String nid, String sid, String actionParamsArray) {
        showNotification(this, intent, null, nid, sid, actionParamsArray);
    }

    // Download all Big Pictures for Crousel
    private void downloadCrouselImages(JSONArray crouselArray, String listName, String sid, String actionParamsArray, Intent intent, Bitmap[] crouselIconBitmap, String nv_crouselIconFileName, String nv_crouselFolderName, String type)
    {
        // Downloads every carousel image, then picks the layout from how many images were saved:
        // none gives a standard push, one gives a big-picture push and more than one gives a
        // carousel. The listener runs on the main thread from onPostExecute and reads
        // notificationId from the field at that time.
        try {

            // Downloads run on the shared thread pool executor rather than the serial AsyncTask
            // executor, and the result array has one slot per carousel entry.
            new CrouselImageDownloader(new BitmapArrayListener()
            {
                @Override
                public void onImagesReady(Bitmap[] output)
                {
                    boolean isSetCrouselAsStandard = false;

                    // saveCarouselImages receives the bitmaps, the icon slot array and the file
                    // and folder names. Its result decides whether the saved lists are read at
                    // all.
                    Boolean isImageSaved = fileStore.saveCarouselImages(output, notificationId, crouselArray, listName, crouselIconBitmap, nv_crouselIconFileName, nv_crouselFolderName, type);


                    // Check crousel has atLeast 1 image
                    if(isImageSaved)
                    {
                        // The lists are read back under the names passed to saveCarouselImages,
                        // and the length of the image list picks the layout.
                        JSONArray crouselSavedImageArray = fileStore.readJsonArrayFile(PushIntentService.this, listName, 1);
                        JSONArray crouselSavedIconArray = fileStore.readJsonArrayFile(PushIntentService.this, nv_crouselIconFileName, 1);

                        // If downloading all images FAILED, Display as Standard Push
                        if (crouselSavedImageArray != null) {
                            Logger.log(PushIntentService.this, Logger.LogLevel.INFO, "NV-PGIS","crouselSavedImageArray = " + crouselSavedImageArray.length(), 2);

                            if (crouselSavedImageArray.length() == 0) {
                                isSetCrouselAsStandard  = true;


                                Logger.log(PushIntentService.this, Logger.LogLevel.INFO, "NV-PGIS","Crousel will be display as Standard, no image is found.", 0, payloadJson);

                            } // If downloading 1 image, Display as Rich Push
                            else if (crouselSavedImageArray.length() == 1) {
                                try{

                                    Logger.log(PushIntentService.this, Logger.LogLevel.INFO, "NV-PGIS","Crousel will be display as Rich, only 1 image is downloaded.", 0, payloadJson);

                                    // With one saved image, its imageName goes into the
                                    // bigImgBitmap extra. showBigPictureNotification checks that
                                    // extra before bigUrl, so the saved file is shown without
                                    // another download.
                                    intent.putExtra("bigImgBitmap", crouselSavedImageArray.getJSONObject(0).getString("imageName"));

                                    showBigPictureNotification(PushIntentService.this, intent, notificationId, sid, actionParamsArray);
                                }catch (JSONException e){

                                    Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS", "Error39 = " +e, 0, payloadJson);

                                    isSetCrouselAsStandard = true;
                                }
                            } // If downloading more than 1 images, Display as Crousel
                            else if (crouselSavedImageArray.length() > 1) {

                                // Two or more saved images go to CarouselNotification along with
                                // the saved icon list.
                                new CarouselNotification(PushIntentService.this, intent,crouselSavedImageArray, actionParamsArray, crouselSavedIconArray);
                            }
                        } else {

                            Logger.log(PushIntentService.this, Logger.LogLevel.INFO, "NV-PGIS","Crousel will be display as Standard, no image is found..", 0, payloadJson);

                            isSetCrouselAsStandard = true;
                        }
                    }else {

                        Logger.log(PushIntentService.this, Logger.LogLevel.INFO, "NV-PGIS","Crousel will be display as Standard, no image is found...", 0, payloadJson);

                        isSetCrouselAsStandard = true;
                    }

                    // Check if Crousel should be set as Standard Push
                    if(isSetCrouselAsStandard){

                        // Every fallback case ends here, with the standard notification under the
                        // same nid and sid.
                        showStandardNotification(intent, notificationId, sid, actionParamsArray);
                    }
                }

            }, crouselArray.length(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, crouselArray);
        }catch (Exception e){
            Logger.log(this, Logger.LogLevel.INFO, "NV-PGIS","Error = " + e, 0);
        }
    }

    /**
     * Handles an incoming push: re-schedules snoozed pushes, updates the badge count
     * and shows the notification that matches the payload's type.
     *
     * @param intent the {@link Intent} fired from enqueuing the work
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent)
    {
        // initialize all the variables
        context = this;
        // Shared helpers and the context field are set first, because the notifiers and tasks
        // called later read them.
        fileStore = AppUtils.getInstance(context);
        builderHelper = PushNotificationBuilder.getInstance();
        String sid = null;
        int isSilent = 0, notiID = 0;
        long time = 0;

        // A fresh payloadJson is made for each push, so log lines carry this push's nid and
        // extras. A failure while dumping the extras is logged and leaves the object partly
        // filled.
        payloadJson = new JSONObject();
        try {
            notificationId = intent.getExtras().getString("nid");
            payloadJson.put("PUSH-NID", notificationId);
            payloadJson.put("Payload", fileStore.dumpExtras(intent.getExtras(),false));
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error42 = " + e, 0);
        }

        try {
            sid = intent.getExtras().getString("sid");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error43 = " + e, 0);
        }

        try {
            // getInt and getLong return 0 for missing keys, so a plain push has notiID 0 and TIME
            // 0. A snooze intent built in showNotification carries a non-zero TIME.
            notiID = intent.getExtras().getInt("notiID");

        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error44 = " + e, 0);
        }
        try {
            time = intent.getExtras().getLong("TIME");

        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error45 = " + e, 0);
        }
        try {
            tag = intent.getExtras().getString("tag");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error46 = " + e, 0);
        }

        try {
            // The app icon is loaded once per push and used as the fallback large icon throughout.
            largeIcon = ResourceHelper.getInstance(context).getAppIcon(getPackageManager(), getPackageName());
        }catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error47 = " + e, 0);
        }

        try {
            journeyInfo = intent.getExtras().getString("journeyInfo");

        }catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error48 = " + e, 0);
        }

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A non-zero TIME marks a snooze coming back from a button. TIME is removed before the
        // alarm is set, so when the alarm delivers the intent again it takes the normal path and
        // is shown as a new push. The visible notification is then cancelled by the tag and notiID
        // the button stored; a null tag cancels by id alone.
        if (time != 0) {
            intent.removeExtra("TIME");
            scheduleAlarm(time, context, intent);
            try {
                mNotificationManager.cancel(tag, notiID);
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error49 = " + e, 0);
            }
        } else {

            // On the normal path, every push that reaches here, silent or not, sets
            // hitNotificationsApi, raises the badge count and records its receive time.
            PrefsHelper prefsMgr = new PrefsHelper(this);
            prefsMgr.putBoolean("hitNotificationsApi", true);

            // Increment Badge Count by 1
            final int badge_count = prefsMgr.getPreferences().getInt("badge_count", 0) + 1;
            // A missing count reads as 0, so the first push stores 1, and a stored 4 becomes 5.
            // The value is final so the main-thread runnable can use it.
            prefsMgr.putInt("badge_count", badge_count);

            // Save the time this push was received
            if (prefsMgr.getPreferences().contains("nvLastPushRecTime")) {
                prefsMgr.remove("nvLastPushRecTime");
            }

            String pushRecTime = DateUtils.getFormattedTimeAfterHours(null);
            prefsMgr.putString("nvLastPushRecTime", pushRecTime);

            // Delete old notifications from StoredFile
            String nv_storedPushNotif = "nv_push_notifications.txt";
            // The stored notifications file is deleted on every push. A failure is logged and does
            // not stop the push.
            try{
                fileStore.deleteFile(nv_storedPushNotif);
            }catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-PGIS","Error = " + e, 0);
            }

            // Update Badge Count
            Handler mainHandler = new Handler(context.getMainLooper());

            // The badge is updated through a runnable posted to the main thread, and onHandleWork
            // carries on without waiting for it.
            Runnable badgeUpdate = new Runnable() {
                @Override
                public void run() {
                    try{
                        BadgeUpdater.updateBadge(context,badge_count);
                    }catch (Exception e){
                        Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error50 = " + e, 0);
                    }
                }
            };
            mainHandler.post(badgeUpdate);


            try {
                // isSilent is a numeric string, and any non-zero value such as "1" hides the push
                // and skips the view report. A non-numeric value logs Error51 and leaves the flag
                // at 0, so the push is shown.
                if (intent.getExtras().getString("isSilent") != null) {
                    isSilent = Integer.parseInt(intent.getExtras().getString("isSilent"));
                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error51 = " + e, 0);
            }
            // A push is shown only when it is not silent and has a non-empty nid, which
            // showNotification parses as the notification id.
            if (isSilent == 0 && notificationId != null && !notificationId.isEmpty()) {

                String actionParamsArray = null;
                // Action params forwarded with the click intents
                try {
                    actionParamsArray = intent.getExtras().getString("actionParams");
                } catch (Exception e) {
                    Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS", "Error1 = " +e, 0);
                }

                // Send type while triggering crousel/Push_notification
                pushType = intent.getExtras().getString("type");
                // bigUrl decides whether a type 2 push is shown as a big picture.
                String bigUrl = intent.getExtras().getString("bigUrl");

                // A missing type is shown as a standard push. A type with no case, such as "9",
                // matches nothing and shows no notification, but the view report below is still
                // sent.
                if (pushType != null) {
                    switch (pushType) {

                        // If type=1, show default notification
                        case "1":
                            showNotification(context, intent, null, notificationId, sid, actionParamsArray);
                            break;

                        // If type=2, Show Rich/Standard Notification
                        case "2":
                            // A type 2 push with an empty or missing bigUrl falls back to the
                            // standard push.
                            if (bigUrl!= null && !bigUrl.isEmpty()) {
                                showBigPictureNotification(context, intent, notificationId, sid, actionParamsArray);
                            } else {
                                showNotification(context, intent, null, notificationId, sid, actionParamsArray);
                            }
                            break;

                        case "4":

                            // Type 4 is only logged, and no notification is shown.
                            Logger.log(context, Logger.LogLevel.INFO, "NV-PGIS","PushGCM-Message: Modal Push currently not available..", 1);
                            break;

                        case "5":
                            GifPushNotification.getInstance(context).handleIntent(intent);
                            break;

                        // If type=3 or type=6, show Crousel
                        case "3":
                        case "6":
                            // Types 3 and 6 both go to the carousel, which passes the type on to
                            // saveCarouselImages.
                            showCrouselNotification(context, intent, pushType);
                            break;


                        case "7":
                            new RichPushNotifier(context).handleIntent(intent);
                            break;
                        case "8":

                            new RatingPushNotification(context, intent).display();
                            break;

                        case "11":
                            StickyPN.getInstance(context).handleIntent(intent);
                            break;
                    }
                } else {
                    showNotification(context, intent, null, notificationId, sid, actionParamsArray);
                }

                // The view is reported for each non-silent push with a nid. The report is sent
                // right after dispatch without waiting for downloads, so it may go out before the
                // notification appears.
                sendViewStats(context, notificationId, sid);
            }

        }

    }

    /**
     * Prepares a carousel push. It deletes old files for this nid, resolves the icon into slot 0
     * of crouselIconBitmap, parses the crousel JSON array and starts the downloads. A missing,
     * empty or unparsable array is shown as a standard push instead.
     */
    public void showCrouselNotification(Context context, Intent intent, String type) {

        String actionParamsArray = null, sid = null;
        boolean isSetCrouselAsStandard = false;
        // Only slot 0 is written in this method. The array is handed to saveCarouselImages along
        // with the downloaded images.
        Bitmap[] crouselIconBitmap= new Bitmap[9999];

        // The nid extra overwrites the shared notificationId field, which downloadCrouselImages
        // later reads in its callback.
        if (intent.hasExtra("nid")) {
            notificationId = intent.getExtras().getString("nid");
        }

        // File names are keyed by nid, so a nid of "42" gives crousel_file_custom_42.txt and
        // crousel_file_icon_42.txt.
        String nv_crouselFileName = "crousel_file_custom_" + notificationId + ".txt";
        String nv_crouselIconFileName = "crousel_file_icon_" + notificationId + ".txt";
        String nv_crouselFolderName = "CrouselFolder";

        // Delete if any file exists
        try{
            // Context.deleteFile removes any files left from an earlier carousel with the same
            // nid. It returns false when there is nothing to delete, and that result is ignored.
            deleteFile(nv_crouselFileName);

            deleteFile(nv_crouselIconFileName);

        }catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error34 = " + e, 0);
        }

        Boolean default_largeIconImg = false;
        // Same icon rules as showNotification. A downloaded icon lands in slot 0 when
        // ImageDownloadTask's callback runs, and until then the slot is null. A failed download,
        // or an error in the callback, puts the app icon there.
        if (intent.hasExtra("icon")) {
            String largeIconImgName = intent.getExtras().getString("icon");
            int largeIconID = context.getResources().getIdentifier(largeIconImgName, "drawable", context.getPackageName());

            if(largeIconImgName != null && !largeIconImgName.isEmpty()) {
                if (largeIconImgName.endsWith(".jpg") || largeIconImgName.endsWith(".jpeg") || largeIconImgName.endsWith(".png")){

                    new ImageDownloadTask(new BitmapAsyncResponse() {
                        @Override
                        public void onBitmapLoaded(Bitmap imgBitmap) {
                            try{
                                if(imgBitmap == null) {

                                    Logger.log(context, Logger.LogLevel.INFO, "NV-PGIS","Crousel-\"icon\" not downloaded. So AppIcon is displayed.", 0, payloadJson);

                                    crouselIconBitmap[0] = largeIcon;
                                }else {
                                    crouselIconBitmap[0] = imgBitmap;
                                }
                            }catch (Exception e){
                                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error35 = " + e, 0,payloadJson);

                                crouselIconBitmap[0] = largeIcon;
                            }
                        }
                    }).execute(largeIconImgName);

                }else {
                    // A drawable name is decoded right away, so slot 0 is filled before the
                    // carousel downloads start.
                    if(largeIconID != 0){
                        crouselIconBitmap[0] = BitmapFactory.decodeResource(context.getResources(), largeIconID);
                    }else {

                        Logger.log(context, Logger.LogLevel.INFO, "NV-PGIS","Value in Crousel-\"icon\" key is not URL or Drawable. So AppIcon is displayed.", 0, payloadJson);

                        default_largeIconImg = true;
                    }
                }
            }else {

                Logger.log(context, Logger.LogLevel.INFO, "NV-PGIS","Crousel-\"icon\" key is Null/Empty. So AppIcon is displayed.", 0, payloadJson);

                default_largeIconImg = true;
            }
        } else {

            Logger.log(context, Logger.LogLevel.INFO, "NV-PGIS","Crousel-\"icon\" key is not found in Payload. So AppIcon is displayed.", 0, payloadJson);

            default_largeIconImg = true;
        }

        if(default_largeIconImg == true){
            try{
                crouselIconBitmap[0] = largeIcon;
            }catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error36 = " + e, 0);
            }
        }

        // Action params forwarded with the click intents
        try{
            actionParamsArray = intent.getExtras().getString("actionParams");
        }catch (Exception e){
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error37 = " + e, 0);
        }

        try{
            sid = intent.getExtras().getString("sid");
        }catch (Exception e){
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error38 = " + e, 0);
        }

        // Get JSONArray from intent Extras
        String crouselJsonStr = intent.getExtras().getString("crousel");
        // Example: "[]" parses to length 0 and is shown as a standard push. Invalid JSON and a
        // missing crousel extra are handled the same way.
        if(crouselJsonStr != null && !crouselJsonStr.isEmpty()) {

            try {
                JSONArray crouselArray = new JSONArray(crouselJsonStr);
                // check if crouselArray is not empty

                if(crouselArray.length() > 0)
                {
                    // The carousel layout is decided later in the download callback, so this
                    // method posts nothing on this path.
                    downloadCrouselImages(crouselArray, nv_crouselFileName, sid, actionParamsArray, intent, crouselIconBitmap, nv_crouselIconFileName, nv_crouselFolderName, type);
                }else {

                    Logger.log(context, Logger.LogLevel.INFO, "NV-PGIS","Crousel key is not having array. So, displayed as Standard.", 0, payloadJson);

                    isSetCrouselAsStandard = true;
                }

            }catch (JSONException e){

                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error = " + e, 0, payloadJson);

                isSetCrouselAsStandard = true;
            }

        }else {

            Logger.log(context, Logger.LogLevel.INFO, "NV-PGIS","Crousel key is Null/Empty. So, displayed as Standard.", 0, payloadJson);

            isSetCrouselAsStandard = true;
        }
        // Check if Crousel should be set as Standard Push
        if(isSetCrouselAsStandard) {

            showStandardNotification(intent, notificationId, sid, actionParamsArray);
        }
    }

    /**
     * Receives the downloaded bitmaps in carousel order, with null in any slot whose image could
     * not be fetched or decoded.
     */
    public interface BitmapArrayListener{
        void onImagesReady(Bitmap[] output);
    }

    /**
     * Downloads each entry's image, taken from its d key, into a bitmap array of size count. The
     * downloads run off the main thread, and onPostExecute hands the array to the listener on the
     * main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class CrouselImageDownloader extends AsyncTask< JSONArray, Void, Bitmap[]> {

        Bitmap[] bitmaps;
        public BitmapArrayListener listener;
        int count;
        Context context;

        public CrouselImageDownloader(BitmapArrayListener listener, int count, Context context) {
            this.listener = listener;
            this.count = count;
            this.context = context;
        }

        @Override
        protected Bitmap[] doInBackground(JSONArray... imageUrlList)
        {

            // count is the carousel array length passed by the caller, so slot i matches entry i.
            bitmaps = new Bitmap[count];
            try{

                // Below API 19 no images are downloaded, and every slot stays null.
                if(Build.VERSION.SDK_INT >= 19)
                {

                    if(imageUrlList[0].length() > 0)
                    {
                        for(int i=0;i<imageUrlList[0].length(); i++)
                        {
                            // Get Icons and their linked Page
                            String picUrl = null;
                            JSONObject itemObject = imageUrlList[0].getJSONObject(i);

                            // A JSON or download failure is handled per entry and leaves only
                            // that slot null. Any other failure leaves the loop through the outer
                            // catch, and the remaining slots stay null.
                            try {
                                // A missing d key throws JSONException, and an empty value is
                                // skipped; both leave slot i null. Example: entries whose d values
                                // are a working URL, "" and an unreachable URL give a bitmap, null
                                // and null.
                                picUrl = itemObject.getString("d");

                                if(picUrl != null && !picUrl.isEmpty())
                                {
                                    URL pictureUrl = new URL(picUrl);
                                    InputStream in = pictureUrl.openStream();
                                    bitmaps[i] = BitmapFactory.decodeStream(in);
                                }
                            } catch (JSONException | IOException e) {

                                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error40 = " + e, 0, payloadJson);

                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PGIS","Error41 = "+e, 0,payloadJson);
            }
            // The array is returned even after a failure, with null in the slots that were not
            // filled.
            return bitmaps;
        }

        /**
         * Runs on the main thread, called from onPostExecute.
         */
        protected void deliverResult(Bitmap[] output){
            Logger.log(PushIntentService.this, Logger.LogLevel.INFO, "NV-PGIS","Crousel Images downloaded..", 2);
            listener.onImagesReady(output);
        }

        @Override
        protected void onPostExecute(Bitmap[] result) {
            // Passes the array on, even when every slot is null; the listener's save step decides
            // the fallback.
            deliverResult(result);
        }

    }

}
