/*
 * Builds and posts a carousel push notification from an incoming Intent's extras and two JSON
 * arrays of images and icons saved earlier. The constructor does all the work: readExtras copies
 * each extra into a field, each in its own try so a bad value is only logged, then calls
 * showNotification. showNotification fills a custom RemoteViews layout with the first carousel
 * image, app name, clock time and summary. It wires PendingIntents for the body tap, the image
 * tap, a next-slide request to UpdateCrouselPN and up to two buttons, chosen by the "type" extra
 * ("6" or "3"). Nothing is posted when the title is missing or empty; otherwise the notification
 * goes out under the parsed "nid", with the tag when one is given.
 */
package com.welmetix.welmetix.push.crousel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.RemoteViews;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.OpenUrlService;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.Constants;
import com.welmetix.welmetix.utils.ResourceHelper;
import com.welmetix.welmetix.push.PushNotificationBuilder;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All work happens during construction, and the fields carry state from readExtras into
 * showNotification, so an instance is used for one notification only.
 */
public class CarouselNotification {
    /**
     * intent is the incoming push whose extras are read; clickIntent is the body-tap target and
     * actionIntent the carousel-image-tap target.
     */
    private Intent intent,actionIntent,clickIntent;
    private AppUtils utils;
    /**
     * Service intent for UpdateCrouselPN that carries every value that service gets, so a "next"
     * tap can act on this notification.
     */
    private Intent updateIntent;
    /**
     * Sent as the "nextId" extra; the slide drawn here is entry 0 of the image array, so 1 is the
     * entry after it.
     */
    private int nextId = 1;
    /**
     * Filled from intent extras by readExtras. url and target default to empty strings, and
     * itemKey and itemValue come from the first image entry rather than from extras.
     */
    private String type, message, icon, title, summary,
            button1Title, button1Url, button2Title, button2Url, showHeader, button1Target, button2Target, target, url,
            actionExtra, tag, sound,journeyInfo, actionParamsArray, notificationId, itemValue, itemKey;
    /**
     * Bitmap of the app icon, drawn in the layout's header and used as the large icon when no
     * carousel icon loads.
     */
    private Bitmap smallIcon;
    /**
     * Integer form of notificationId, put into the updater and button intents as "notiID".
     */
    private int notiId;
    Context context;
    Notification notification;
    /**
     * Set only for type "6" or "3"; button two falls back to it when no button intent is built.
     */
    private PendingIntent nextPendingIntent;
    PendingIntent actionPendingIntent;
    private RemoteViews remoteViews;
    private PushNotificationBuilder pushHelper;
    /**
     * Image entries are read by the keys "imageName", "k" and "v"; icon entries by the key "icon".
     * Only entry 0 of each is used here.
     */
    private JSONArray crouselImages,crouselIcons;
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    /**
     * Holds the notification id and a dump of the payload, and is attached to the large-icon
     * failure logs so they can be matched to a push.
     */
    private JSONObject logData;

    /**
     * The image array must not be null, because showNotification reads its length outside any try.
     * actionParamsArray is a plain string passed on unchanged to every intent that carries it.
     */
    public CarouselNotification(Context context, Intent intent, JSONArray crouselSavedImageArray, String actionParamsArray, JSONArray crouselSavedIconArray) {
        this.context = context;
        this.intent = intent;
        this.crouselImages = crouselSavedImageArray;
        this.crouselIcons = crouselSavedIconArray;
        this.actionParamsArray = actionParamsArray;
        readExtras();
    }
    /**
     * Sets up the views, helpers and builder, then reads each extra in its own try so one failure
     * leaves just that field null. It returns before showNotification when the title is missing or
     * empty, so no notification is posted in that case.
     */
    private void readExtras() {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.nv_carousel_push_layout);
        utils = AppUtils.getInstance(context);
        pushHelper = PushNotificationBuilder.getInstance();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = pushHelper.createNotificationBuilder("",context);

        logData = new JSONObject();

        try{
            smallIcon = ResourceHelper.getInstance(context).getAppIcon(context.getPackageManager(), context.getPackageName());
        }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error1 = "+e,0);}

        // The id and payload are added to logData only when "nid" is present; later code still
        // parses notificationId as the posting id.
        try{
            if(intent.hasExtra("nid")){
                notificationId = intent.getExtras().getString("nid");
                logData.put("PUSH-NID",notificationId);
                logData.put("Payload",utils.dumpExtras(intent.getExtras(),false));
            }
        }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error = "+e,0);}

        try{journeyInfo = intent.getExtras().getString("journeyInfo");}catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error2 = "+e,0);}

        try{icon = intent.getExtras().getString("icon");}catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error3 = "+e,0);}

        try{message = intent.getExtras().getString("message");}catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error4 = "+e,0);}

        try{button1Target = intent.getExtras().getString("btnTargetOne");}catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error5 = "+e,0);}

        try{button2Target = intent.getExtras().getString("btnTargetTwo");}catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error6 = "+e,0);}

        try{actionExtra = intent.getExtras().getString("actionExtra");}catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error7 = "+e,0);}

        try{tag = intent.getExtras().getString("tag");}catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error8 = "+e,0);}

        // This return leaves readExtras entirely, so every field read below stays null and
        // showNotification is never called.
        try{
            title = intent.getExtras().getString("title");
            if(title == null) return;
            if(title.isEmpty()) return;
        }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error9 = "+e,0);}

        // "k" and "v" of the first image entry drive the image tap. "k" picks the handler the same
        // way target does for the body, and "v" is the URL or activity passed to it.
        try{
            itemValue = crouselImages.getJSONObject(0).getString("v");
            if (itemValue == null) itemValue = "";
        }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error10 = "+e,0);}

        try{type = intent.getExtras().getString("type");
        }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error11 = "+e,0);}

        try{itemKey = crouselImages.getJSONObject(0).getString("k");
           if (itemKey == null) itemKey = "";
        }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error12 = "+e,0);}

        // url and target default to "" so the later equals calls never see null. An empty target
        // matches no branch in showNotification, so no body-tap intent is built.
        try{url = intent.getExtras().getString("url");
            if (url == null) url = "";
        }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error13 = "+e,0);}

        try{target = intent.getExtras().getString("target");
            if (target == null) target = "";
        }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error14 = "+e,0);}

        // The id the notification is posted under, parsed from "nid". It travels in extras to the
        // slide updater and the button intents, and a snooze tap cancels the notification by it.
        notiId = Integer.parseInt(notificationId);

        try{button1Title = intent.getExtras().getString("btnTitleOne");}catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error16 = "+e,0);}

        try{button1Url = intent.getExtras().getString("btnUrlOne");}catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error17 = "+e,0);}

        try{button2Title = intent.getExtras().getString("btnTitleTwo");}catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error18 = "+e,0);}

        try{button2Url = intent.getExtras().getString("btnUrlTwo");}catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error19 = "+e,0);}

        try{summary = intent.getExtras().getString("summary");}catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error20 = "+e,0);}

        try{showHeader = intent.getStringExtra("showHeader");
        }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error21 = "+e,0);}

        try{sound = intent.getExtras().getString("sound");}catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error22 = "+e,0);}

        // Reached only with a non-empty title and a parsed notiId; everything else may still be
        // null here.
        showNotification();

    }

    private void showNotification() {

        // Carousel bitmaps were stored under this folder name, and utils.loadImage fetches one by
        // its file name and folder.
        String nv_imagesFolderName = "CrouselFolder";

        try {
            // Only entry 0 is drawn here. A failed load leaves the image view empty and is only
            // logged, and the notification is still posted.
            remoteViews.setImageViewBitmap(R.id.nv_carouselFrameImages, utils.loadImage(crouselImages.getJSONObject(0).getString("imageName"), nv_imagesFolderName));
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error23 = " + e, 0);
        }

        Logger.log(Logger.LogLevel.DEBUG,"NV-CPN","No. of Crousel Image(s) = "+crouselImages.length(),2);

        // type must be non-null here. "6" keeps only the next arrow, "3" hides both arrows and
        // pages with the buttons instead, and any other type leaves both arrows visible.
        if(type.equals("6")){
            remoteViews.setViewVisibility(R.id.nv_carouselPrevious, View.GONE);
        }else if(type.equals("3")){
            remoteViews.setViewVisibility(R.id.nv_carouselPrevious, View.GONE);
            remoteViews.setViewVisibility(R.id.nv_carouselNext, View.GONE);
        }

        // sm_push_logo is a first small icon that the mono-icon steps below may replace. The large
        // icon starts as null and is set later. setOnlyAlertOnce keeps a repost under the same id
        // from alerting again, and the custom view shows only in the expanded state.
        builder.setContentTitle(title).setContentText(message).setLargeIcon(null).setSmallIcon(R.drawable.sm_push_logo)
                .setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH).setOnlyAlertOnce(true)
                .setCustomBigContentView(remoteViews);

        // A non-empty summary goes both to the collapsed sub text and, with a bullet prefix, into
        // the custom layout.
        if (summary != null) {
            if (!summary.isEmpty()) {
                builder.setSubText(summary);
                remoteViews.setTextViewText(R.id.nv_carouselSummary, "\u2022 " + summary);
            }

        }

        // pushHelper resolves the "sound" extra, which may be null, into the URI the builder
        // plays.
        builder.setSound(pushHelper.getSoundUri(context,sound));

        // An explicit extra wins: only "yes" keeps the header, so "no" hides it. With no extra,
        // the integer resource nvShowHeaderCustomNotif decides, and 0 hides the header while 1 or
        // a missing resource keeps it.
        if (showHeader != null && !showHeader.isEmpty()) {
            if (!showHeader.equals("yes")) {
                remoteViews.setViewVisibility(R.id.headerLayout, View.GONE);
            }
        }else{
            int showHeaderResId = context.getResources().getIdentifier("nvShowHeaderCustomNotif", "integer", context.getPackageName());
            if(showHeaderResId != 0){
                int showHeaderValue = context.getResources().getInteger(showHeaderResId);
                if(showHeaderValue == 0){
                    remoteViews.setViewVisibility(R.id.headerLayout, View.GONE);
                }
            }
        }


        // labelRes is 0 when the manifest label is a literal string rather than a resource. The
        // "app_name" string resource is tried next, and a blank name is the last fallback.
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        if(stringId != 0){
            String app_title = context.getResources().getString(stringId);
            remoteViews.setTextViewText(R.id.nv_carouselAppName, app_title);
        }else{

            int appTitleID =  context.getResources().getIdentifier("app_name", "string", context.getPackageName());
            if(appTitleID != 0){
                String appTitle = context.getResources().getString(appTitleID);
                if(!appTitle.isEmpty() && !appTitle.equals(null)) {
                    remoteViews.setTextViewText(R.id.nv_carouselAppName,appTitle);
                }else {
                    remoteViews.setTextViewText(R.id.nv_carouselAppName,"");
                }
            }else{
                remoteViews.setTextViewText(R.id.nv_carouselAppName, "");
            }

        }

        // Converts the 24-hour clock to a 12-hour one. For 13:07, hour24 is 13, hour becomes 1 and
        // the type becomes PM, giving "1:07 PM". At 12:30, 12 - 12 = 0 is turned into 12, giving
        // "12:30 PM".
        Calendar c1 = Calendar.getInstance();
        int hour24 = c1.get(Calendar.HOUR_OF_DAY);

        String timeText;
        int hour = hour24;
        String timeType = "AM";

        if (hour24 >= 12) {

            hour = hour24 - 12;

            timeType = "PM";

            if (hour == 0) hour = 12;
        }

        int minute = c1.get(Calendar.MINUTE);

        // Pads single-digit minutes, so 9 hours and 5 minutes gives "9:05 AM" rather than "9:5
        // AM".
        if (minute < 10) {
            timeText = hour + ":" + "0" + minute + " " + timeType;
        } else {
            timeText = hour + ":" + minute + " " + timeType;
        }
        remoteViews.setTextViewText(R.id.nv_carouselTime,timeText);


        //Setting Mono Icon
        Boolean default_monoIconImg = false;
        // A non-empty "monoIcon" extra names a drawable in the app package. An empty one, or one
        // that names no drawable, falls back to the default small icon below.
        if(intent.hasExtra("monoIcon")){
            String monoIconImgName = intent.getExtras().getString("monoIcon");
            if(monoIconImgName.isEmpty() ||  monoIconImgName.equals(null) || monoIconImgName.equals("")){
                default_monoIconImg = true;
            }else {
                int monoIconID = context.getResources().getIdentifier(monoIconImgName, "drawable", context.getPackageName());
                if(monoIconID !=0) {
                    builder.setSmallIcon(monoIconID);
                }else{
                    default_monoIconImg = true;
                }
            }
        }
        else{
            // Without the extra, the string resource nv_monoImageName may name the drawable
            // instead. A missing resource or an unknown drawable name falls back to the default.
            int monoIconImgNameID = context.getResources().getIdentifier("nv_monoImageName", "string", context.getPackageName());
            if(monoIconImgNameID !=0) {
                String monoIconImgName = context.getString(monoIconImgNameID);
                int monoIconID = context.getResources().getIdentifier(monoIconImgName, "drawable", context.getPackageName());
                if(monoIconID !=0) {
                    builder.setSmallIcon(monoIconID);
                }else{
                    default_monoIconImg = true;
                }
            }else{
                default_monoIconImg = true;
            }
        }

        // The default picks sm_push_logo on Lollipop and later and sm_push before it. If that
        // drawable is absent too, the icon set in the builder chain above stays.
        if(default_monoIconImg == true){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int smallIconID = context.getResources().getIdentifier("sm_push_logo", "drawable", context.getPackageName());
                if(smallIconID !=0) builder.setSmallIcon(smallIconID);
            }else{
                int smallIconID = context.getResources().getIdentifier("sm_push", "drawable", context.getPackageName());
                if(smallIconID !=0) builder.setSmallIcon(smallIconID);
            }
        }


        // The layout draws its own header icon from the app icon bitmap, separate from the
        // builder's small icon.
        remoteViews.setImageViewBitmap(R.id.nv_carouseSmallIcon, smallIcon);

        //Setting Mono Icon Background Color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Uses the app's push_small_icon_background color when it exists and resolves. A
            // missing resource or a failing getColor both use the fixed fallback color.
            int icon_bg_colorID = context.getResources().getIdentifier("push_small_icon_background", "color", context.getPackageName());
            if(icon_bg_colorID != 0){
                int bgColor;
                try {
                    bgColor = context.getResources().getColor(icon_bg_colorID);
                    builder.setColor(bgColor);
                }catch (Exception e){
                    builder.setColor(Color.parseColor("#a03844"));
                }
            }else{
                builder.setColor(Color.parseColor("#a03844"));
            }
        }

        // applyVibration returns the builder it configured, and the result is stored back so later
        // calls act on it.
        builder = pushHelper.applyVibration(context,builder,intent.getExtras());

        try {

            // Every display and action field is copied so the service can act on this notification
            // without this object. target and url travel as "defaultTarget" and "defaultUrl", and
            // notiID is the int form of "nid".
            updateIntent = new Intent(context, Class.forName("com.welmetix.welmetix.push.crousel.UpdateCrouselPN"));

            updateIntent.putExtra("nextId", nextId);
            updateIntent.putExtra("notiID", notiId);

            updateIntent.putExtra("nid", notificationId);
            updateIntent.putExtra("tag", tag);
            updateIntent.putExtra("title", title);
            updateIntent.putExtra("message", message);
            updateIntent.putExtra("summary", summary);
            updateIntent.putExtra("type", type);
            updateIntent.putExtra("icon", icon);
            updateIntent.putExtra("btnTitleOne", button1Title);
            updateIntent.putExtra("btnUrlOne", button1Url);
            updateIntent.putExtra("btnTitleTwo", button2Title);
            updateIntent.putExtra("btnUrlTwo", button2Url);
            updateIntent.putExtra("btnTargetOne", button1Target);
            updateIntent.putExtra("btnTargetTwo", button2Target);
            updateIntent.putExtra("actionExtra", actionExtra);
            updateIntent.putExtra("defaultTarget", target);
            updateIntent.putExtra("defaultUrl", url);
            // The icon array travels as its JSON text, since an Intent extra cannot hold a
            // JSONArray directly.
            if(crouselIcons != null) {
                updateIntent.putExtra("crouselSavedIconArray",crouselIcons.toString());
            }

            if(actionParamsArray != null) {
                updateIntent.putExtra("actionParamsArray",actionParamsArray);
            }

           try{updateIntent.putExtra("journeyInfo", journeyInfo);
           }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error25 = "+e,0);}


            // Target "0" opens TempActivity with the url as "NextActivity". clickType "0" and
            // callToAction 0 mark a body tap, while the buttons use "1" and "2".
            if (target.equals("0")) {
                try {
                    clickIntent = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                    clickIntent.putExtra("NextActivity", url);
                    clickIntent.putExtra("actionParamsArray",actionParamsArray);
                    clickIntent.putExtra("type",type);
                    clickIntent.putExtra("clickType", "0");

                    try{clickIntent.putExtra("journeyInfo", journeyInfo);
                    }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error27 = "+e,0);}

                    try{clickIntent.putExtra("callToAction", 0);
                    }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error28 = "+e,0);}

                    try{clickIntent.putExtra("nid",notificationId);
                    }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error30 = "+e,0);}

                    try{clickIntent.putExtra("actionExtra", actionExtra);
                    }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error31 = "+e,0);}

                    try{clickIntent.putExtra("tag",tag);
                    }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error29 = "+e,0);}

                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error26 = " + e, 0);
                }
            } else if (target.equals("1") || target.equals("2") || target.equals("3") || target.equals("4")) {

                // Targets "1" to "4" go to OpenUrlService, which gets the target code itself along
                // with the url.
                clickIntent = new Intent(context, OpenUrlService.class);
                clickIntent.putExtra("target", target);
                clickIntent.putExtra("url", url);
                clickIntent.putExtra("clickType", "0");
            }

            // The null check covers a target outside "0" to "4", for which no click intent is
            // built.
            if (notificationId != null && clickIntent != null) {
                clickIntent.putExtra("nid", notificationId);
            }

            try{clickIntent.putExtra("journeyInfo", journeyInfo);
            }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error32 = "+e,0);}

            try{clickIntent.putExtra("tag",tag);
            }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error33 = "+e,0);}

            PendingIntent contentPendingIntent;

            try {

                if (target.equals("0")) {
                    // Each PendingIntent gets the current millis as its request code, so it does
                    // not collide with ones left by earlier carousel pushes. The image tap and the
                    // two buttons add 1, 2 and 3 to it, so each differs from this one made in the
                    // same millisecond. This branch must use the same target test as the intent
                    // built above: "0" is an activity (TempActivity), anything else a service.
                    contentPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),clickIntent, Constants.immutableFlag);
                } else {
                    contentPendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(),clickIntent, Constants.immutableFlag);
                }
                builder.setContentIntent(contentPendingIntent);

            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error34 = " + e, 0);
            }

            // Same dispatch as the body tap, keyed on the first image's "k" with "v" as the
            // destination. actionType "0" marks the image tap instead of clickType.
            if (itemKey.equals("0")) {
                try {
                    actionIntent = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                    actionIntent.putExtra("NextActivity", itemValue);
                    actionIntent.putExtra("actionParamsArray",actionParamsArray);
                    actionIntent.putExtra("actionType", "0");
                    actionIntent.putExtra("type",type);

                    try{actionIntent.putExtra("callToAction", 0);
                    }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error36 = "+e,0);}

                    try{actionIntent.putExtra("actionExtra", actionExtra);
                    }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error37 = "+e,0);}

                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error35 = " + e, 0);
                }
            } else if (itemKey.equals("1") || itemKey.equals("2") || itemKey.equals("3") || itemKey.equals("4")) {

                actionIntent = new Intent(context, OpenUrlService.class);
                actionIntent.putExtra("target", itemKey);
                actionIntent.putExtra("url", itemValue);
                actionIntent.putExtra("actionType", "0");
            }

            if (notificationId != null) {
                actionIntent.putExtra("nid",notificationId);
            }

            try{actionIntent.putExtra("tag",tag);
            }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error38 = "+e,0);}

            try{actionIntent.putExtra("journeyInfo", journeyInfo);
            }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error39 = "+e,0);}

        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error40 = " + e, 0);
        }

        try {
            // The request code is the current millis plus one, so this PendingIntent does not
            // collide with the body tap's. It is an activity for key "0" and a service otherwise,
            // matching how actionIntent was built.
            TaskStackBuilder actionStackBuilder = TaskStackBuilder.create(context);
            actionStackBuilder.addNextIntent(actionIntent);

            if (itemKey.equals("0")) {
                actionPendingIntent =  PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 1,actionIntent, Constants.immutableFlag);
            } else {
                actionPendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1,actionIntent, Constants.immutableFlag);
            }

            // Only the carousel image view gets this handler; the rest of the body uses the
            // content intent.
            remoteViews.setOnClickPendingIntent(R.id.nv_carouselFrameImages, actionPendingIntent);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error41 = " + e, 0);
        }

        if (type.equals("6")) {
            remoteViews.setOnClickPendingIntent(R.id.nv_carouselPrevious, null);
            // The request code is the current millis plus one, like the image tap's made a moment
            // earlier. Its component, UpdateCrouselPN, keeps it apart from that one: only with
            // equal codes and an equal intent shape could the system hand back the earlier one.
            nextPendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1, updateIntent, Constants.immutableFlag);
            remoteViews.setOnClickPendingIntent(R.id.nv_carouselNext, nextPendingIntent);
        }

        // The large icon comes from the first icon entry in "CrouselIconFolder". A null array, an
        // empty name, a failed load or any exception each fall back to the app icon.
        Bitmap iconLargeImage = null;
        boolean setDefaultIcon = false;

        try {
            if (crouselIcons != null) {
                String iconName = crouselIcons.getJSONObject(0).getString("icon");
                if (iconName != null && !iconName.isEmpty()) {
                    iconLargeImage = utils.loadImage(iconName, "CrouselIconFolder");
                    if (iconLargeImage != null) {
                        builder.setLargeIcon(iconLargeImage);
                    } else {
                        Logger.log(Logger.LogLevel.INFO, "NV-CPN", "Icon downloading failed...", 0, logData);
                        setDefaultIcon = true;
                    }
                } else {
                    Logger.log(Logger.LogLevel.INFO, "NV-CPN", "Icon downloading failed..", 0, logData);
                    setDefaultIcon = true;
                }
            } else {
                Logger.log(Logger.LogLevel.INFO, "NV-CPN", "Icon downloading failed.", 0, logData);
                setDefaultIcon = true;
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error = " + e, 0, logData);
            setDefaultIcon = true;
        }

        if (setDefaultIcon == true) {
            builder.setLargeIcon(smallIcon);
        }

        notification = builder.build();

        try {

            // Each button builds its own PendingIntent, so one failing leaves the other working.
            TaskStackBuilder buttonOneStackBuilder = TaskStackBuilder.create(context);
            PendingIntent buttonOnePendingIntent = null;
            TaskStackBuilder buttonTwoStackBuilder = TaskStackBuilder.create(context);
            // falls back to the next-slide action when no button intent gets built
            PendingIntent buttonTwoPendingIntent = nextPendingIntent;

            // These default labels show whenever the matching title extra is null or empty.
            String btnTextOne = "Previous";
            String btnTextTwo = "Next";

            if (this.button1Title != null) {
                if (!this.button1Title.isEmpty()) {
                    btnTextOne = this.button1Title;
                }
            }
            if (button2Title != null) {
                if (!button2Title.isEmpty()) {
                    btnTextTwo = button2Title;
                }
            }

            remoteViews.setTextViewText(R.id.nv_carouselActionBtn1, btnTextOne);
            remoteViews.setTextViewText(R.id.nv_carouselActionBtn2, btnTextTwo);
            // For type "6" each button is shown only when both its title and url are non-empty;
            // otherwise the view is set to GONE and no action is added.
            if (type.equals("6")) {
                if ((this.button1Title == null || this.button1Title.isEmpty() || this.button1Url == null || this.button1Url.isEmpty())) {
                    remoteViews.setViewVisibility(R.id.nv_carouselActionBtn1, View.GONE);
                } else {

                    try {

                        // button1Target must be non-null here; a null value throws and is caught
                        // below, leaving the button with no click handler and no added action.
                        if(button1Target.equals("0")){
                            try {
                                Intent buttonOneIntent;
                                buttonOneIntent = new Intent(context,Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                                buttonOneIntent.putExtra("NextActivity",button1Url);
                                buttonOneIntent.putExtra("actionParamsArray",actionParamsArray);
                                buttonOneIntent.putExtra("clickType","1");
                                buttonOneIntent.putExtra("type",type);

                                try{buttonOneIntent.putExtra("callToAction", 1);
                                }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error42 = "+e,0);}

                                try{buttonOneIntent.putExtra("actionExtra", actionExtra);
                                }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error43 = "+e,0);}

                                try{buttonOneIntent.putExtra("journeyInfo", journeyInfo);
                                }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error44 = "+e,0);}

                                if(this.tag != null){ buttonOneIntent.putExtra("tag",this.tag);}
                                if(notificationId != null) { buttonOneIntent.putExtra("nid",notificationId); }

                                buttonOneStackBuilder.addNextIntent(buttonOneIntent);
                                // Request code is millis plus two, apart from the body tap and
                                // image tap. FLAG_UPDATE_CURRENT replaces the extras of a matching
                                // existing PendingIntent rather than keeping the old ones.
                                buttonOnePendingIntent = buttonOneStackBuilder.getPendingIntent((int) System.currentTimeMillis() + 2, PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
                            }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error45 = "+e,0);}

                        }else if(button1Target.equals("5")){

                            // Target "5" re-sends the incoming intent itself with "TIME" and
                            // "notiID" added. The url must parse as a long; otherwise the
                            // exception skips the action and the click binding below.
                            Intent buttonOneIntent = intent;

                            buttonOneIntent.putExtra("TIME", Long.parseLong(button1Url));
                            buttonOneIntent.putExtra("notiID", notiId);
                            buttonOneStackBuilder.addNextIntent(buttonOneIntent);

                            buttonOnePendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 2, buttonOneIntent, Constants.immutableFlag);
                        }else {

                            // Any other target goes to OpenUrlService with the target code. A
                            // failure here is swallowed without logging, leaving
                            // buttonOnePendingIntent null.
                            try{
                                Intent buttonOneIntent = new Intent(context, OpenUrlService.class);
                                buttonOneIntent.putExtra("target", button1Target);
                                buttonOneIntent.putExtra("url", button1Url);
                                buttonOneIntent.putExtra("notiID", notiId);
                                buttonOneIntent.putExtra("clickType", "1");

                                try{buttonOneIntent.putExtra("journeyInfo", journeyInfo);
                                }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error46 = "+e,0);}

                                if (this.tag != null) {
                                    buttonOneIntent.putExtra("tag", this.tag);
                                }
                                if (notificationId != null) {
                                    buttonOneIntent.putExtra("nid", notificationId);
                                }

                                buttonOnePendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 2, buttonOneIntent, Constants.immutableFlag);
                            }catch (Exception e){}

                        }

                        // The button appears both as a system action and as the custom view's
                        // button, and both use the same PendingIntent.
                        builder.addAction(0, button1Title, buttonOnePendingIntent);
                        remoteViews.setTextViewText(R.id.nv_carouselActionBtn1, button1Title);
                        remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn1, buttonOnePendingIntent);

                    }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error47 = "+e,0);}
                }

                // Button two follows the same rules as button one, with clickType "2",
                // callToAction 2 and request code millis plus three.
                if (button2Title == null || button2Url == null || button2Title.isEmpty() || button2Url.isEmpty()) {
                    remoteViews.setViewVisibility(R.id.nv_carouselActionBtn2, View.GONE);
                } else {

                    try {
                        if (button2Target.equals("0")) {
                            try {
                                Intent buttonTwoIntent = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                                buttonTwoIntent.putExtra("NextActivity", button2Url);
                                buttonTwoIntent.putExtra("actionParamsArray", actionParamsArray);
                                buttonTwoIntent.putExtra("clickType", "2");
                                buttonTwoIntent.putExtra("type", type);

                                try {
                                    buttonTwoIntent.putExtra("callToAction", 2);
                                } catch (Exception e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error49 = " + e, 0);
                                }

                                try {
                                    buttonTwoIntent.putExtra("actionExtra", actionExtra);
                                } catch (Exception e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error50 = " + e, 0);
                                }

                                if (this.tag != null) {
                                    buttonTwoIntent.putExtra("tag", this.tag);
                                }

                                if (notificationId != null) {
                                    buttonTwoIntent.putExtra("nid", notificationId);
                                }

                                try {
                                    buttonTwoIntent.putExtra("journeyInfo", journeyInfo);
                                } catch (Exception e) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error51 = " + e, 0);
                                }

                                buttonTwoStackBuilder.addNextIntent(buttonTwoIntent);
                                buttonTwoPendingIntent = buttonTwoStackBuilder.getPendingIntent((int) System.currentTimeMillis() + 3, PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
                            } catch (Exception e) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error48 = " + e, 0);
                            }

                        }else if(button2Target.equals("5")){

                            // When both buttons use target "5", this is the same Intent object
                            // button one changed. Its PendingIntent was made earlier and keeps the
                            // extras it had then, so each button keeps its own TIME.
                            Intent buttonTwoIntent = intent;
                            buttonTwoIntent.putExtra("TIME", Long.parseLong(button2Url));
                            buttonTwoIntent.putExtra("notiID", notiId);

                            buttonOneStackBuilder.addNextIntent(buttonTwoIntent);
                            buttonTwoPendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 3, buttonTwoIntent, Constants.immutableFlag);
                        }else {

                            try{
                                Intent buttonTwoIntent = new Intent(context, OpenUrlService.class);
                                buttonTwoIntent.putExtra("target", button2Target);
                                buttonTwoIntent.putExtra("url", button2Url);
                                buttonTwoIntent.putExtra("clickType", "2");

                                try{buttonTwoIntent.putExtra("journeyInfo", journeyInfo);
                                }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error52 = "+e,0);}

                                if (this.tag != null) {
                                    buttonTwoIntent.putExtra("tag", this.tag);
                                }

                                if (notificationId != null) {
                                    buttonTwoIntent.putExtra("nid", notificationId);
                                }

                                // Unlike button one's service path, this intent gets no "notiID"
                                // extra.
                                buttonTwoPendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 3, buttonTwoIntent, Constants.immutableFlag);
                            }catch (Exception e){}

                        }

                        builder.addAction(0, button2Title, buttonTwoPendingIntent);
                        remoteViews.setTextViewText(R.id.nv_carouselActionBtn2, button2Title);
                        remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn2, buttonTwoPendingIntent);

                    }catch (Exception e){Logger.log(Logger.LogLevel.ERROR,"NV-CPN","Error53 = "+e,0);}
                }

            } else if (type.equals("3")) {
                // For type "3" the arrows are hidden, so button one does nothing and button two
                // requests the next slide from UpdateCrouselPN.
                remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn1, null);
                nextPendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1, updateIntent, Constants.immutableFlag);
                remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn2, nextPendingIntent);
            }

        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CPN", "Error54 = " + e, 0);
        }

        // Built again so the actions and RemoteViews changes made after the earlier build are
        // included.
        notification = builder.build();

        // A notification is identified by its tag and id together, so any later repost or cancel
        // must use the same pair to reach this one.
        if (tag != null && !tag.equals("") && !tag.isEmpty()) {
            notificationManager.notify(tag, Integer.parseInt(notificationId), notification);
        }else {
            notificationManager.notify(Integer.parseInt(notificationId), notification);
        }
    }
}
