/*
 * Shows a push notification whose expanded view plays a series of downloaded images as an
 * animation, updating one notification in place. handleIntent stores the push intent in default
 * shared preferences, parses it, and starts ImageDownloadTask for the frame URLs in the "crousel"
 * extra and the optional "icon" URL. deliverResult stores the icon, and saveFrames encodes the
 * frames, writes them to a file and calls showNotification. showNotification builds the
 * RemoteViews and notification, posts the first frame and calls startFrameLoop, whose background
 * thread re-posts the next frame every mFrameDelay milliseconds while isAnimationRunning is true.
 * Most state sits in static fields of a lazily made singleton, so the frame thread, pauseAnimation
 * and toggleAnimation all act on the last notification shown; when remoteViews is null,
 * startFrameLoop first rebuilds the notification from the stored intent and the frames file.
 */
package com.welmetix.welmetix.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.BitmapCodec;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.Constants;
import com.welmetix.welmetix.utils.ResourceHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One shared instance holds the state of the current push, and handleIntent has to run before the
 * download path because it sets intent, pushPayload, notificationHelper and iconUrl, which the
 * later steps read.
 */
public class GifPushNotification {

    /**
     * Created once by getInstance and reused for every push, so a new push overwrites the fields
     * of the one before.
     */
    static GifPushNotification instance;
    /**
     * Replaced by the argument of each getInstance call; every preference, file, resource and
     * service lookup in this class goes through it.
     */
    static Context appContext;
    /**
     * Set in showNotification, then used by the frame thread and by pauseAnimation to re-post the
     * same notification.
     */
    public static NotificationManager notificationManager;
    /**
     * Duration in milliseconds given to each frame added to animationDrawable; the visible frame
     * rate comes from mFrameDelay, because startFrameLoop picks frames by index rather than
     * running the drawable.
     */
    private static final int frameDuration = 800;

    /**
     * Holds the decoded frames of the current push; showNotification replaces it, and the frame
     * thread reads frames from it by index.
     */
    private static AnimationDrawable animationDrawable;
    /**
     * The built notification; its bigContentView is changed in place and re-posted for each frame
     * and on pause.
     */
    static Notification notification;
    /**
     * Play state shared with the frame thread: the loop runs only while this is true, so setting
     * it false ends the loop after its current sleep.
     */
    public static Boolean isAnimationRunning = false;
    /**
     * Frame interval in milliseconds, kept as a string and parsed on every pass of the loop;
     * showNotification always leaves it holding a valid integer.
     */
    private static String mFrameDelay = null;
    /**
     * Expanded layout of the current notification; it stays null until showNotification has run in
     * this process, and startFrameLoop uses that null to decide whether to rebuild the
     * notification.
     */
    static RemoteViews remoteViews;

    /**
     * Notification tag; when it is non-empty, every notify call passes it along with the numeric
     * id, so each update replaces the same notification instead of posting a new one.
     */
    public static String tag = "";
    /**
     * Push id string from the payload; every notify call parses it with Integer.parseInt, so it
     * must hold a decimal integer or a NumberFormatException is thrown.
     */
    static String nid = "";
    public static int notificationIntId;
    /**
     * Starts as the parsed "crousel" array of objects whose "d" value is a frame URL; saveFrames
     * then overwrites those entries in place with encoded bitmaps under the same "d" key.
     */
    private JSONArray savedFrames;
    private ArrayList<String> imageUrls;
    /**
     * Name of the file that holds the encoded frames; saveFrames writes it, and
     * showNotification(true) reads it when the notification is rebuilt.
     */
    private String fileName = "gif_file.txt";

    /**
     * Large icon fetched by the download task; null when the push has no icon URL or the download
     * failed.
     */
    private Bitmap iconBitmap;
    private String iconUrl = null;

    /**
     * Encoded frames from the latest saveFrames call, used directly by showNotification(false) so
     * the frames are not read from the file again.
     */
    private JSONArray frames;
    private SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    /**
     * Parsed push payload that supplies the title, message, tag, id, sound, summary, buttons and
     * pending intents.
     */
    PushData pushPayload;
    /**
     * Result of pushPayload.parse(); null until handleIntent or the rebuild path in startFrameLoop
     * runs, and showNotification builds nothing unless it is true.
     */
    Boolean isPayloadParsed;
    /**
     * The push intent being handled; its extras feed the vibration settings and the fallback
     * enqueue.
     */
    Intent intent;
    AppUtils storage;
    PushNotificationBuilder notificationHelper;
    Bitmap appIcon;

    /**
     * Push id and dumped extras, attached to error logs from the download and save steps.
     */
    JSONObject payload;

    /**
     * Creates the singleton on first use and swaps in the given context on every call, so later
     * work, including the frame thread, uses the context of the most recent call.
     */
    public static GifPushNotification getInstance(Context ctx) {
        if (instance == null) {
            instance = new GifPushNotification();
        }

        appContext = ctx;
        return instance;
    }

    /**
     * Encodes each downloaded bitmap into savedFrames at its own index and writes the whole array
     * as JSON text to the frames file. Once the file reads back, it shows the notification from
     * the frames in memory. Any exception is logged, and the intent is handed to enqueueFallback.
     */
    private void saveFrames(ArrayList<Bitmap> bitmaps) {
        try {
            frames = new JSONArray();
            JSONObject frameObj;

            for (int i = 0; i < bitmaps.size(); i++) {
                frameObj = new JSONObject();
                frameObj.put("d", BitmapCodec.encode(bitmaps.get(i)));
                // put(i, ...) replaces the URL object at index i, so the array ends up with
                // encoded frames in download order; for example, three bitmaps overwrite indices
                // 0, 1 and 2.
                savedFrames.put(i, frameObj);
            }

            frames = savedFrames;
            String fileData = frames.toString();
            // The file keeps the frames so the notification can be rebuilt after this process has
            // lost its static state.
            Boolean isWritten = AppUtils.getInstance(appContext).writeFile(fileName, fileData);
            if (isWritten.equals(true)) {
                // Reading the file back confirms that it parses as a JSON array before the
                // notification is shown; a null result leaves the notification unshown, with
                // nothing logged.
                JSONArray jArray = AppUtils.getInstance(appContext).readJsonArrayFile(appContext, fileName, 1);
                if (jArray != null) {
                    showNotification(false);
                }
            } else {
                Logger.log(appContext, Logger.LogLevel.INFO, "NV-GIS", "File Not Written !!!", 0);
            }
        } catch (Exception e) {
            Logger.log(appContext, Logger.LogLevel.ERROR, "NV-GIS", "Error8 = " + e, 0, payload);
            enqueueFallback(this.intent, appContext);
        }
    }

    /**
     * Decodes the frames into animationDrawable, reads display options from the stored push
     * intent, builds the expanded RemoteViews and the notification, posts it with the first frame
     * and starts the frame loop. With fromFile true the frames come from the file, which is the
     * rebuild path; with false it uses the frames just saved. Nothing is posted unless
     * isPayloadParsed is true.
     */
    private void showNotification(Boolean fromFile) {
        Context mContext = appContext;
        JSONArray savedFrames = null;
        if (fromFile.equals(true)) {
            savedFrames = AppUtils.getInstance(appContext).readJsonArrayFile(appContext, fileName, 10);
        } else {
            savedFrames = frames;
        }

        JSONObject frame_object = null;//builds Animation
        String frame_Data = null;
        Bitmap bmp = null;
        if (savedFrames != null) {
            // A frame that fails to decode is logged and skipped, so the drawable can hold fewer
            // frames than the array has entries.
            animationDrawable = new AnimationDrawable();
            for (int i = 0; i < savedFrames.length(); i++) {
                try {
                    frame_object = savedFrames.getJSONObject(i);
                    frame_Data = frame_object.getString("d");
                    bmp = BitmapCodec.decode(frame_Data);
                    animationDrawable.addFrame(new BitmapDrawable(bmp), frameDuration);
                } catch (Exception e) {
                    Logger.log(appContext, Logger.LogLevel.ERROR, "NV-GIS", "Error9 = " + e, 0);
                }
            }
        }

        Intent storedIntent = null;
        // This is the push intent stored by handleIntent, and animationDelay, autoPlay, showHeader
        // and monoIcon are read from it. A missing entry leaves storedIntent null, and the reads below
        // that sit in try blocks only log.
        String serializedIntent = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getString("GifData", "0");
        try {
            storedIntent = Intent.parseUri(serializedIntent, 0);
        } catch (Exception e) {
            Logger.log(appContext, Logger.LogLevel.ERROR, "NV-GIS", "Error10 = " + e, 0);
        }

        Bitmap bmp_icon = null;
        String autoPlay = null;
        String showHeader = null;

/* -------------------------------------------------------------------------------------------------- */
        if (isPayloadParsed) {

            tag = pushPayload.getTag();
            String title = pushPayload.getTitle();
            String message = pushPayload.getMessage();
            nid = pushPayload.getNid();
            String sound = pushPayload.getSound();
            String summary = pushPayload.getSummary();
            String bt1 = pushPayload.getBtnTitleOne();
            String bt2 = pushPayload.getBtnTitleTwo();
            String bu1 = pushPayload.getBtnUrlOne();// button one url
            String bu2 = pushPayload.getBtnUrlTwo();// button two url
/* -------------------------------------------------------------------------------------------------- */

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            // deliverResult stores the icon as an encoded string under "iconBmp"; the value "0"
            // means no icon is stored, and the notification then gets no large icon.
            String iconValue = settings.getString("iconBmp", "0");
            if (!iconValue.equals("0")) {
                bmp_icon = BitmapCodec.decode(iconValue);
            }

            try {
                mFrameDelay = storedIntent.getStringExtra("animationDelay");
            } catch (Exception e) {
                Logger.log(appContext, Logger.LogLevel.ERROR, "NV-GIS", "Error11 = " + e, 0);
            }
            // Frame delay rules: an animationDelay extra is kept when it parses to a value from 1
            // to 2999 ms, and otherwise becomes 800. With no extra, the app's nv_gifAnimationDelay
            // integer is used when it lies between 700 and 2000, and otherwise 800 is used. With
            // neither, the delay is 800. For example, "2500" stays, "3000" and "abc" become "800",
            // and a resource value of 500 becomes 800.
            try {
                if (mFrameDelay == null) {
                    int default_animationDelay = 0;
                    default_animationDelay = mContext.getResources().getIdentifier("nv_gifAnimationDelay", "integer", mContext.getPackageName());
                    if (default_animationDelay != 0) {
                        Integer animDelay = mContext.getResources().getInteger(default_animationDelay);
                        if (animDelay < 700 || animDelay > 2000) {
                            animDelay = 800;
                        }
                        mFrameDelay = String.valueOf(animDelay);
                    } else {
                        mFrameDelay = String.valueOf(800);
                    }
                } else {
                    try {
                        int val = Integer.parseInt(mFrameDelay);
                        if (val <= 0 || val >= 3000) {
                            mFrameDelay = "800";
                        }
                    } catch (Exception e) {
                        mFrameDelay = "800";
                    }
                }
            } catch (Exception e) {
                mFrameDelay = "800";
            }

            //if not passed, autoplay will be true by default
            try {
                autoPlay = storedIntent.getStringExtra("autoPlay");
            } catch (Exception e) {
                Logger.log(appContext, Logger.LogLevel.ERROR, "NV-GIS", "Error12 = " + e, 0);
            }

            // Only the exact string "true" starts playback; any other non-empty value, such as
            // "false" or "TRUE", leaves the animation paused.
            if (autoPlay != null && !autoPlay.isEmpty()) {
                if (autoPlay.equals("true")) {
                    isAnimationRunning = true;
                } else {
                    isAnimationRunning = false;
                }
            } else {
                isAnimationRunning = true;
            }

            // A new layout is made for each push, so visibility changes from an earlier push do
            // not carry over.
            remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.bigcustompush);

            //Set the header visibility
            try {
                showHeader = storedIntent.getStringExtra("showHeader");
            } catch (Exception e) {
                Logger.log(appContext, Logger.LogLevel.ERROR, "NV-GIS", "Error14 = " + e, 0);
            }
            // Only "yes" keeps the header; any other non-empty value hides it.
            if (showHeader != null && !showHeader.isEmpty()) {
                if (!showHeader.equals("yes")) {
                    remoteViews.setViewVisibility(R.id.headerLayout, View.GONE);
                }
            } else {
                //show or hide by the app's integer resource, shown by default
                int showHeaderID = mContext.getResources().getIdentifier("nvShowHeaderCustomNotif", "integer", mContext.getPackageName());
                if (showHeaderID != 0) {
                    int showHeaderValue = mContext.getResources().getInteger(showHeaderID);

                    // Equivalent to showHeaderValue == 0.
                    if (showHeaderValue != 1 && showHeaderValue == 0) {
                        remoteViews.setViewVisibility(R.id.headerLayout, View.GONE);
                    }
                }
            }

            //set app name to header title

            ApplicationInfo applicationInfo = mContext.getApplicationInfo();
            // The app label resource comes first and the "app_name" string is the fallback; when
            // neither exists, the header title is left empty.
            int stringId = applicationInfo.labelRes;
            if (stringId != 0) {
                String app_title = mContext.getString(stringId);
                remoteViews.setTextViewText(R.id.headerTile, app_title);
            } else {
                int checkId = mContext.getResources().getIdentifier("app_name", "string", mContext.getPackageName());
                if (checkId != 0) {
                    String app_title = mContext.getResources().getString(checkId);
                    if (!app_title.isEmpty() && !app_title.equals(null)) {
                        remoteViews.setTextViewText(R.id.headerTile, app_title);
                    } else {
                        remoteViews.setTextViewText(R.id.headerTile, "");
                    }
                } else {
                    remoteViews.setTextViewText(R.id.headerTile, "");
                }
            }

            //set app icon to header icon
            appIcon = ResourceHelper.getInstance(appContext).getAppIcon(appContext.getPackageManager(), appContext.getPackageName());

            remoteViews.setImageViewBitmap(R.id.smallicon, appIcon);

            if (summary != null && !summary.isEmpty()) {
                remoteViews.setTextViewText(R.id.summmeryTile, "\u2022" + " " + summary);
            }

            //set time
            String timeText;
            // Formats the current local time in 12-hour form: hour 0 becomes 12 AM, 12 stays 12
            // PM, 13 becomes 1 PM, and minutes under 10 get a leading zero, so 13:05 reads "1:05
            // PM".
            Calendar c = Calendar.getInstance();
            int hour24 = c.get(Calendar.HOUR_OF_DAY);
            String timeType = "AM";
            int hour = hour24;
            if (hour24 >= 12) {
                hour -= 12;
                timeType = "PM";
            }
            if (hour == 0) {
                hour = 12;
            }
            int minute = c.get(Calendar.MINUTE);
            if (minute < 10) {
                timeText = hour + ":0" + minute + " " + timeType;
            } else {
                timeText = hour + ":" + minute + " " + timeType;
            }

            remoteViews.setTextViewText(R.id.timepush, timeText);

            // Counts the hidden buttons. A button is shown only when both its title and its URL
            // differ from Constants.emptyString, and when both buttons are hidden the whole button
            // row is removed.
            int hiddenButtons = 0;
            if (!bt1.equals(Constants.emptyString) && !bu1.equals(Constants.emptyString)) {
                remoteViews.setViewVisibility(R.id.btnId1, View.VISIBLE);
                remoteViews.setTextViewText(R.id.btnId1, bt1);
                PendingIntent pendingBtnIntent1 = pushPayload.createPendingIntent(Constants.firstButton);
                remoteViews.setOnClickPendingIntent(R.id.btnId1, pendingBtnIntent1);
            } else {
                remoteViews.setViewVisibility(R.id.btnId1, View.GONE);
                hiddenButtons += 1;
            }

            if (!bt2.equals(Constants.emptyString) && !bu2.equals(Constants.emptyString)) {
                remoteViews.setViewVisibility(R.id.btnId2, View.VISIBLE);
                remoteViews.setTextViewText(R.id.btnId2, bt2);
                PendingIntent pendingBtnIntent2 = pushPayload.createPendingIntent(Constants.secondButton);
                remoteViews.setOnClickPendingIntent(R.id.btnId2, pendingBtnIntent2);
            } else {
                remoteViews.setViewVisibility(R.id.btnId2, View.GONE);
                hiddenButtons += 1;
            }

            if (hiddenButtons == 2) {
                remoteViews.setViewVisibility(R.id.btnLayout, View.GONE);
            }
            /* -------------------------------------------------------------------------------------------------- */

            // open the app when native-remote layout clicked
            notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The builder comes from the shared helper, and the custom view becomes the expanded
            // layout; setOnlyAlertOnce stops the repeated notify calls of the frame loop from
            // alerting again.
            NotificationCompat.Builder builder = notificationHelper.createNotificationBuilder("", appContext);
            builder.setCustomBigContentView(remoteViews)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_HIGH);

            if (bmp_icon != null) {
                builder.setLargeIcon(bmp_icon);
            }

            if (summary != null && !summary.isEmpty()) {
                builder.setSubText(summary);
            }

            // This default-type pending intent fires on a tap on the notification body; the
            // buttons have their own intents.
            PendingIntent pendingClickIntent = pushPayload.createPendingIntent(Constants.defaultType);
            builder.setContentIntent(pendingClickIntent);
            // Vibration settings come from the extras of the current push intent.
            builder = notificationHelper.applyVibration(appContext, builder, this.intent.getExtras());

            Boolean default_monoIconImg = false;
            String monoIconImgName = "";
            // A monoIcon extra takes precedence over the app's nv_monoImageName string, and either
            // one names a drawable in the app package. When neither applies, or the name is no
            // drawable, sm_push_logo (Lollipop and up) or sm_push is looked up instead.
            if (storedIntent.hasExtra("monoIcon")) {
                String clientMonoIconImg = storedIntent.getExtras().getString("monoIcon");
                if (!clientMonoIconImg.isEmpty() && !clientMonoIconImg.equals(null) && !clientMonoIconImg.equals("")) {
                    int notificationIconImgID = mContext.getResources().getIdentifier(clientMonoIconImg, "drawable", mContext.getPackageName());
                    if (notificationIconImgID != 0) {
                        builder.setSmallIcon(notificationIconImgID);
                    } else {
                        default_monoIconImg = true;
                    }
                } else {
                    default_monoIconImg = true;
                }
            } else {
                int default_monoImageName = mContext.getResources().getIdentifier("nv_monoImageName", "string", mContext.getPackageName());
                if (default_monoImageName != 0) {
                    monoIconImgName = mContext.getString(default_monoImageName);
                    int notificationIconImgID = mContext.getResources().getIdentifier(monoIconImgName, "drawable", mContext.getPackageName());
                    if (notificationIconImgID != 0) {
                        builder.setSmallIcon(notificationIconImgID);
                    } else {
                        default_monoIconImg = true;
                    }
                } else {
                    default_monoIconImg = true;
                }
            }

            if (default_monoIconImg == true) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int resourceId = mContext.getResources().getIdentifier("sm_push_logo", "drawable", mContext.getPackageName());
                    if (resourceId != 0) {
                        builder.setSmallIcon(resourceId);
                    }
                } else {
                    int resourceId = mContext.getResources().getIdentifier("sm_push", "drawable", mContext.getPackageName());
                    if (resourceId != 0) {
                        builder.setSmallIcon(resourceId);
                    }
                }
            }

            // Accent color: the app's push_small_icon_background color when it exists and loads,
            // and otherwise the fixed fallback color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                int default_iconColor = mContext.getResources().getIdentifier("push_small_icon_background", "color", mContext.getPackageName());
                if (default_iconColor != 0) {
                    try {
                        int notificationIconColor = mContext.getResources().getColor(default_iconColor);
                        builder.setColor(notificationIconColor);
                    } catch (Exception e) {
                        builder.setColor(Color.parseColor("#a03844"));
                    }
                } else {
                    builder.setColor(Color.parseColor("#a03844"));
                }
            }

            // The helper resolves the sound URI from the payload's sound value.
            builder.setSound(notificationHelper.getSoundUri(appContext, sound));
            notification = builder.build();
            // Auto-cancel is also set directly in the flags of the built notification.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // bigContentView is assigned directly on Jelly Bean and newer; the frame loop and
            // pauseAnimation change images through this field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView = remoteViews;
            }

            // Dismissing the notification starts PushDismissListener with id 110, and tapping the
            // image area starts it with id 113. The two use different request codes, which keeps
            // the two PendingIntents apart, because PendingIntent matching ignores extras.
            Intent dismissServiceIntent = null;
            int dismissID = 110;
            dismissServiceIntent = new Intent(mContext, PushDismissListener.class);
            dismissServiceIntent.putExtra("id", dismissID);
            PendingIntent pIntent = PendingIntent.getService(mContext, dismissID, dismissServiceIntent, Constants.immutableFlag);

            // A non-numeric nid throws NumberFormatException here, which ends the rest of this
            // method.
            notificationIntId = Integer.parseInt(nid);

            Intent switchIntent = null;
            int PLAY_PAUSE_ID = 113;
            switchIntent = new Intent(mContext, PushDismissListener.class);
            switchIntent.putExtra("id", PLAY_PAUSE_ID);
            switchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingSwitchIntent = PendingIntent.getService(mContext, PLAY_PAUSE_ID, switchIntent, Constants.immutableFlag);
            remoteViews.setOnClickPendingIntent(R.id.gifBackground, pendingSwitchIntent);

            notification.deleteIntent = pIntent;

            // The first frame is shown at once; the frame loop then starts from index 1.
            BitmapDrawable firstFrame = (BitmapDrawable) animationDrawable.getFrame(0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView.setImageViewBitmap(R.id.gifBackground, firstFrame.getBitmap());
            }

            // The play-button overlay is hidden while the animation plays. The notification is
            // posted under the tag and id, or under the id alone when the tag is empty.
            if (tag != null && !tag.equals("") && !tag.isEmpty()) {
                remoteViews.setViewVisibility(R.id.videoPreviewPlayButton, View.INVISIBLE);
                notificationManager.notify(tag, Integer.parseInt(nid), notification);
            } else {
                remoteViews.setViewVisibility(R.id.videoPreviewPlayButton, View.INVISIBLE);
                notificationManager.notify(Integer.parseInt(nid), notification);
            }

/* -------------------------------------------------------------------------------------------------- */

            startFrameLoop();
        }
    }

    /**
     * Animates the posted notification, or rebuilds it first when remoteViews is still null. With
     * views present, it starts a new thread that sleeps for mFrameDelay ms, puts the next frame
     * into bigContentView and re-posts the notification. The thread cycles through the frames
     * until isAnimationRunning turns false or an exception ends the loop.
     */
    private void startFrameLoop() {

        if (remoteViews == null) {
            // With no views in this process yet, the notification is rebuilt from the frames file.
            // When isPayloadParsed is true, showNotification(true) ends by calling back into this method
            // with remoteViews set. After a process restart the payload is parsed again from the
            // push intent that handleIntent stored.
            if (isPayloadParsed == null) {
                try {
                    intent = Intent.parseUri(PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext()).getString("GifData", "0"), 0);
                    pushPayload = new PushData(appContext, intent);
                    notificationHelper = PushNotificationBuilder.getInstance();
                    isPayloadParsed = pushPayload.parse();
                } catch (Exception e) {
                    Logger.log(appContext, Logger.LogLevel.ERROR, "NV-GIS", "Error19 = " + e, 0);
                    return;
                }
            }
            // showNotification(true) reads the frames from the file and, when the payload has
            // parsed, calls back into this method with remoteViews set.
            showNotification(true);
        } else {
            remoteViews.setViewVisibility(R.id.videoPreviewPlayButton, View.INVISIBLE);

            // Clearing defaults stops re-posts from applying the default sound, vibration or
            // lights.
            notification.defaults = 0;

            Thread frameThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Starts at 1 because showNotification already showed frame 0; with 4 frames
                    // the indices run 1, 2, 3, 0, 1 and so on.
                    int frame_num = 1;
                    while (isAnimationRunning) {
                        try {
                            SystemClock.sleep(Integer.parseInt(mFrameDelay));
                            BitmapDrawable frame = (BitmapDrawable) animationDrawable.getFrame(frame_num);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                notification.bigContentView.setImageViewBitmap(R.id.gifBackground, frame.getBitmap());
                            }

                            // The flag is checked again after the sleep, so a pause during the
                            // sleep skips this re-post, and the loop then ends at its while check.
                            Boolean isPlaying = isAnimationRunning.equals(true);
                            if (isPlaying) {
                                if (tag != null && !tag.equals("") && !tag.isEmpty()) {
                                    notificationManager.notify(tag, Integer.parseInt(nid), notification);
                                } else {
                                    notificationManager.notify(Integer.parseInt(nid), notification);
                                }
                            }
                            frame_num += 1;
                            // Wraps back to 0 on reaching the frame count, so the frames repeat
                            // for as long as playback runs.
                            if (frame_num >= animationDrawable.getNumberOfFrames())
                                frame_num = 0;
                        } catch (Exception e) {
                            // Any failure, such as an unparsable delay or a missing frame, is
                            // logged once and stops this thread.
                            Logger.log(appContext, Logger.LogLevel.ERROR, "NV-GIS", "Error17 = " + e, 0);
                            break;
                        }
                    }
                }
            });

            frameThread.start();
            notification.defaults = 0;
        }
    }

    /**
     * Downloads the frame images and the optional icon off the main thread, then hands the result
     * to deliverResult on the main thread. The connection field is reused for each request in
     * turn.
     */
    @SuppressLint("StaticFieldLeak")
    private class ImageDownloadTask extends AsyncTask<Void, Void, ArrayList<Bitmap>> {
        HttpURLConnection connection = null;
        int urlCount;
        ArrayList<String> urls;
        ArrayList<Bitmap> bitmaps;

        private ImageDownloadTask(ArrayList<String> urlList) {
            urls = urlList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The URL count and the result list are set on the main thread before doInBackground
            // runs.
            urlCount = urls.size();
            bitmaps = new ArrayList<>();
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
            deliverResult(bitmaps);
        }

        /**
         * Fetches each URL in order and decodes it. A URL that fails to load is logged and
         * skipped, so the result can be shorter than the URL list, and later frames move down an
         * index. A stream that BitmapFactory cannot decode adds a null entry.
         */
        protected ArrayList<Bitmap> downloadBitmaps(Void... params) {
            for (int i = 0; i < urlCount; i++) {
                String url = urls.get(i);
                URL urlObj = AppUtils.getInstance(appContext).parseUrl(url);
                Bitmap bmp;
                try {
                    connection = (HttpURLConnection) urlObj.openConnection();
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    InputStream in = new BufferedInputStream(inputStream);
                    bmp = BitmapFactory.decodeStream(in);
                    bitmaps.add(bmp);
                } catch (Exception e) {
                    Logger.log(appContext, Logger.LogLevel.ERROR, "NV-GIS", "Error4 = " + e, 0, payload);
                }
            }
            // The icon is fetched after the frames. If that fails, or the push has no icon,
            // iconBitmap stays null.
            iconBitmap = null;
            try {
                if (iconUrl != null) {
                    URL iconUrlObj = AppUtils.getInstance(appContext).parseUrl(iconUrl);
                    connection = (HttpURLConnection) iconUrlObj.openConnection();
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    InputStream in = new BufferedInputStream(inputStream);

                    iconBitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                Logger.log(appContext, Logger.LogLevel.ERROR, "NV-GIS", "Error5 = " + e, 0, payload);
            }

            return bitmaps;
        }

        /**
         * Runs on the main thread after the downloads: it stores or clears the icon, then saves
         * the frames, which goes on to show the notification.
         */
        protected void deliverResult(ArrayList<Bitmap> bitmaps) {
            super.onPostExecute(bitmaps);
            try {
                // The icon is stored, or an earlier push's icon removed, before saveFrames shows
                // the notification. apply() updates the in-memory preferences at once, so the
                // "iconBmp" read in showNotification sees it.
                if (iconBitmap != null) {
                    preferences = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
                    preferencesEditor = preferences.edit();
                    String imgStr = BitmapCodec.encode(iconBitmap);
                    preferencesEditor.putString("iconBmp", imgStr);
                    preferencesEditor.apply();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext()).edit().remove("iconBmp").apply();
                }

                if (bitmaps != null) {
                    saveFrames(bitmaps);
                }
            } catch (Exception e) {
                Logger.log(appContext, Logger.LogLevel.ERROR, "NV-GIS", "Error6 = " + e, 0);
            }
        }

        @Override
        protected ArrayList<Bitmap> doInBackground(Void... params) {
            return downloadBitmaps(params);
        }
    }

    /**
     * When the intent has a non-empty "type" extra, hands the push to PushIntentService as a type
     * "1" job with job id 557890. If the extra is missing, the equals call throws; the exception
     * is caught and logged, and nothing is enqueued.
     */
    private void enqueueFallback(Intent intent, Context context) {
        String pushType = "";
        try {
            pushType = intent.getStringExtra("type");
            if (!pushType.equals("")) {
                intent.putExtra("type", "1");
                JobIntentService.enqueueWork(context, PushIntentService.class, 557890, intent);
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-GIS", "Error18 = " + e, 0);
        }
    }

    /**
     * Entry point for a new push: stores the intent, parses the payload, collects the frame URLs
     * from the "crousel" extra and starts the download. The "crousel" value has to be a JSON array
     * of objects, each with a "d" URL; a missing or malformed value, or any missing "d", goes to
     * enqueueFallback and nothing is downloaded.
     */
    public void handleIntent(Intent intent) {
        if (intent != null) {
            this.intent = intent;

            //keep the push intent so the notification can be rebuilt later
            preferences = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
            preferencesEditor = preferences.edit();
            // Stored as an intent URI so that showNotification and startFrameLoop can rebuild the
            // intent with Intent.parseUri.
            String data = intent.toUri(Intent.URI_INTENT_SCHEME);
            preferencesEditor.putString("GifData", data);
            preferencesEditor.apply();

            pushPayload = new PushData(appContext, intent);
            isPayloadParsed = pushPayload.parse();
            storage = AppUtils.getInstance(appContext);
            notificationHelper = PushNotificationBuilder.getInstance();
            try {
                nid = pushPayload.getNid();
                payload = new JSONObject();
                payload.put("PUSH-NID", nid);
                // payload only adds context to error logs; a failure here is printed, and handling
                // of the push continues.
                payload.put("Payload", storage.dumpExtras(intent.getExtras(), false));
            } catch (Exception e) {
                e.printStackTrace();
            }
            String crousel = "";
            try {
                crousel = intent.getStringExtra("crousel");
            } catch (Exception e) {
                Logger.log(appContext, Logger.LogLevel.ERROR, "NV-GIS", "Error1 = " + e, 0);
            }
            try {
                iconUrl = intent.getStringExtra("icon");
            } catch (Exception e) {
                Logger.log(appContext, Logger.LogLevel.ERROR, "NV-GIS", "Error2 = " + e, 0);
            }

            try {
                // savedFrames keeps this parsed array, and saveFrames later overwrites its entries
                // with the encoded bitmaps.
                savedFrames = new JSONArray(crousel);
                JSONObject imageJson;
                String imageUrl;
                imageUrls = new ArrayList<>();
                for (int i = 0; i < savedFrames.length(); i++) {
                    imageJson = savedFrames.getJSONObject(i);
                    imageUrl = imageJson.getString("d");
                    imageUrls.add(imageUrl);
                }
                ImageDownloadTask downloadTask = new ImageDownloadTask(imageUrls);
                // The task runs asynchronously, so this method returns before any download
                // finishes.
                downloadTask.execute();
            } catch (Exception e) {
                Logger.log(appContext, Logger.LogLevel.ERROR, "NV-GIS", "Error3 = " + e, 0);
                enqueueFallback(this.intent, appContext);
            }
        }
    }

    /**
     * Stops the frame loop by clearing the flag, then after 80 ms shows the play button over the
     * image and re-posts the notification. new Handler() binds to the calling thread's looper, so
     * this has to be called on a thread that has one.
     */
    public void pauseAnimation() {
        isAnimationRunning = false;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                remoteViews.setViewVisibility(R.id.videoPreviewPlayButton, View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification.bigContentView.setImageViewResource(R.id.videoPreviewPlayButton, R.drawable.playgificon);
                }

                if (tag != null && !tag.equals("") && !tag.isEmpty()) {
                    notificationManager.notify(tag, Integer.parseInt(nid), notification);
                } else {
                    notificationManager.notify(Integer.parseInt(nid), notification);
                }
            }
        }, 80L);
    }

    /**
     * Flips the play state. Resuming sets the flag and starts a new frame loop, which begins again
     * at frame 1 (or rebuilds the notification first when remoteViews is null). Pausing goes
     * through pauseAnimation.
     */
    public void toggleAnimation() {
        if (!isAnimationRunning) {
            isAnimationRunning = true;
            startFrameLoop();
        } else {
            pauseAnimation();
        }
    }
}
