/*
 * Redraws a carousel push notification at one slide position, posts it, then stops the service.
 * onStartCommand collects every setting from the start intent, loads the slide list from a JSON
 * file keyed by the "nid" extra, and takes the image and tap action of the slide at "nextId".
 * buildNotification then fills a RemoteViews layout and a NotificationCompat builder from those
 * fields. Moving between slides restarts this same service: the previous and next PendingIntents
 * carry a copy of every extra, with "nextId" set to the neighbour index. The two methods share
 * state only through instance fields, so onStartCommand must fill them before buildNotification
 * reads them.
 */
package com.welmetix.welmetix.push.crousel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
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
import org.json.JSONException;

public class UpdateCrouselPN extends Service {

    /**
     * Tag passed to every Logger call in this class.
     */
    private static String logTag = "NV-UCS";
    /**
     * Opaque string from the "journeyInfo" extra, forwarded unchanged to the tap, button and
     * navigation intents.
     */
    String journeyInfo;
    /**
     * Slide index being shown, and its neighbours. 9999 marks "no neighbour" and hides that arrow
     * and action. The 9999 values are set only at construction, and buildNotification overwrites
     * prev and next only when such a neighbour exists. notificationId comes from the "notiID"
     * extra and is only forwarded; the posted id is taken from notificationNid.
     */
    private int currentPosition, nextPosition = 9999, prevPosition = 9999, notificationId;
    /**
     * carouselArray holds one JSON object per slide, read from storage. savedIconArray comes from
     * the "crouselSavedIconArray" extra, and only its first entry's "icon" is used, for the large
     * icon.
     */
    JSONArray carouselArray, savedIconArray;
    AppUtils storageHelper;
    /**
     * Values copied from the start intent, except actionType and actionValue, which come from the
     * current slide's "k" and "v" keys.
     */
    private String type, notificationTitle, message, icon, notificationNid, summary, actionType,
            actionValue, actionParams, actionExtra;
    /**
     * Target and URL for a tap on the notification body. onStartCommand turns a missing value into
     * "", so the equals checks in buildNotification always get a non-null string.
     */
    String defaultTarget, defaultUrl;
    /**
     * Settings for the two layout buttons. For type "6" each button gets its own action; for type
     * "3" the buttons act as previous and next.
     */
    private String btnTitleOne, btnTitleTwo, btnUrlOne, btnUrlTwo, btnTargetOne, btnTargetTwo,notificationTag;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    Notification notification;
    /**
     * Pending intents for the image tap and the two navigation actions, rebuilt on every start.
     */
    PendingIntent imagePendingIntent, prevPendingIntent,nextPendingIntent;
    /**
     * Body tap target, assigned only when defaultTarget is one of "0" to "4".
     */
    Intent launchIntent = null;
    RemoteViews remoteViews;
    /**
     * mainImage is the current slide's picture. defaultIcon is the app icon, shown in the layout
     * and used as the large-icon fallback.
     */
    Bitmap mainImage,defaultIcon;
    Context context;

    /**
     * Started only; returning null means clients cannot bind to it.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads every extra and carousel entry into fields, then builds and posts the notification. A
     * missing extra leaves its field null, with two exceptions. defaultUrl and
     * defaultTarget fall back to "". currentPosition and notificationId fall back to 0.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Set first because every Logger call below, including those in catch blocks, uses it.
        context = UpdateCrouselPN.this;
        Logger.log(context, Logger.LogLevel.INFO, logTag, "Update Crousal!!", 0);

        // type gets no default, and buildNotification calls type.equals on it, so the "type" extra
        // is required.
        if(intent.hasExtra("type")) {
            type = intent.getStringExtra("type");
        }
        try {
            // nid names the slide file below and, parsed as an int, is also the id the
            // notification is posted under.
            notificationNid = intent.getStringExtra("nid");
        }catch (Exception e){
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error6 = "+e, 0);

        }

        storageHelper = AppUtils.getInstance(UpdateCrouselPN.this);
        // A new RemoteViews on each start, so no view state from the previous slide carries over.
        // It becomes the expanded view of the notification.
        remoteViews = new RemoteViews(getPackageName(), R.layout.nv_carousel_push_layout);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = PushNotificationBuilder.getInstance().createNotificationBuilder("UpdateCrouselPN",UpdateCrouselPN.this);
        try {
            // getExtras() may return null. The resulting exception is caught, and journeyInfo is
            // then not assigned.
            journeyInfo = intent.getExtras().getString("journeyInfo");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error1 = "+e, 0);

        }
        try {
            // The extra is a JSON array serialised as text. A missing or malformed value is caught
            // and leaves savedIconArray unassigned, which later selects the default large icon.
            savedIconArray = new JSONArray(intent.getStringExtra("crouselSavedIconArray"));
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error2 = "+e, 0);

        }
        try {
            savedIconArray = new JSONArray(intent.getStringExtra("crouselSavedIconArray"));
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error3 = "+e, 0);

        }
        try {
            // The extra is called nextId because the navigation intents built below set it to the
            // neighbour's index. A first start without it shows slide 0.
            currentPosition = intent.getIntExtra("nextId", 0);
        }catch (Exception e){
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error4 = "+e, 0);

        }
        try {
            notificationId = intent.getIntExtra("notiID", 0);
        }catch (Exception e){
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error5 = "+e, 0);

        }

        try {
            defaultUrl = intent.getStringExtra("defaultUrl");
            if (defaultUrl == null)
                defaultUrl = "";
        }catch (Exception e){
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error7 = "+e, 0);

        }
        try {
            defaultTarget = intent.getStringExtra("defaultTarget");
            if (defaultTarget == null)
                defaultTarget = "";
        }catch (Exception e){
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error8 = "+e, 0);

        }


        // Slides are stored per notification in a file whose name embeds the nid; for example nid
        // "42" reads crousel_file_custom_42.txt. Each slide's image file lives in CrouselFolder.
        String nv_crouselFileName = "crousel_file_custom_" + notificationNid + ".txt";
        carouselArray = storageHelper.readJsonArrayFile(UpdateCrouselPN.this, nv_crouselFileName, 1);
        String nv_imagesFolderName = "CrouselFolder";

        try {
            // Any failure here is caught and leaves mainImage unassigned for this slide. Examples
            // are a position past the end of the array or a missing "imageName".
            mainImage = storageHelper.loadImage(carouselArray.getJSONObject(currentPosition).getString("imageName"), nv_imagesFolderName);
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error9 = "+e, 0);

        }

        try {
            // The slide's "k" decides how an image tap is handled, and "v" is the value passed
            // with it. Both come from the same slide index as the image.
            actionType = carouselArray.getJSONObject(currentPosition).getString("k");
        } catch (JSONException e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error10 = "+e, 0);

        }
        try {
            actionValue = carouselArray.getJSONObject(currentPosition).getString("v");
        } catch (JSONException e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error11 = "+e, 0);

        }
        try {
            actionParams = intent.getStringExtra("actionParamsArray");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error12 = "+e, 0);

        }

        try {
            notificationTag = intent.getStringExtra("tag");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error13 = "+e, 0);

        }

        try {
            notificationTitle = intent.getStringExtra("title");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error14 = "+e, 0);

        }
        try {
            message = intent.getStringExtra("message");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error15 = "+e, 0);

        }
        try {
            summary = intent.getStringExtra("summary");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error16 = "+e, 0);

        }
        try {
            icon = intent.getExtras().getString("icon");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error17 = "+e, 0);

        }
        try {
            // App icon used in the layout's small icon slot and as the fallback large icon.
            defaultIcon = ResourceHelper.getInstance(this).getAppIcon(getPackageManager(),getPackageName());
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error18 = "+e, 0);

        }

        // Get the Action Buttons

        try {
            btnTitleOne = intent.getExtras().getString("btnTitleOne");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error19 = "+e, 0);

        }
        try {
            btnUrlOne = intent.getExtras().getString("btnUrlOne");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error20 = "+e, 0);

        }
        try {
            btnTitleTwo = intent.getExtras().getString("btnTitleTwo");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error21 = "+e, 0);

        }
        try {
            btnUrlTwo = intent.getExtras().getString("btnUrlTwo");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error22 = "+e, 0);

        }

        try {
            btnTargetOne = intent.getExtras().getString("btnTargetOne");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error23 = "+e, 0);

        }
        try {
            btnTargetTwo = intent.getExtras().getString("btnTargetTwo");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error24 = "+e, 0);

        }
        try {
            actionExtra = intent.getExtras().getString("actionExtra");
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error25 = "+e, 0);

        }

        // Logs the positions before buildNotification derives prev and next, so this line can be
        // compared with the later one.
        Logger.log(context, Logger.LogLevel.ERROR, logTag, "prevID1 = "+prevPosition+"           currID1 = "+currentPosition+
                "         nextID1 = "+nextPosition, 2);

        // All fields must be set before this call. buildNotification reads them and calls stopSelf
        // at its end.
        buildNotification(intent);
        return super.onStartCommand(intent, flags, startId);

    }

    private void buildNotification(final Intent parentIntent) {
        // Title and message form the collapsed text; the carousel layout is only the expanded
        // view. An empty vibration pattern is passed rather than none.
        notificationBuilder.setContentTitle(notificationTitle)
                .setContentText(message)
                .setAutoCancel(true)
                .setVibrate(new long[0])
                .setCustomBigContentView(remoteViews)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Type "3" navigates through the action buttons, so the arrows are hidden. They are hidden
        // again after the neighbour step below, which may otherwise make them visible.
        if (type.equals("3")) {
            remoteViews.setViewVisibility(R.id.nv_carouselNext, View.GONE);
            remoteViews.setViewVisibility(R.id.nv_carouselPrevious, View.GONE);
        }


        remoteViews.setImageViewBitmap(R.id.nv_carouselFrameImages, mainImage);
        // The summary is shown both as the system subtext and in the layout, with a bullet prefix.
        if(summary!=null&&!summary.isEmpty()) {
            notificationBuilder.setSubText(summary);
            remoteViews.setTextViewText(R.id.nv_carouselSummary, "• "+summary);

        }

        ApplicationInfo applicationInfo = getApplicationInfo();
        // labelRes is the manifest label resource, and is 0 when the label is a literal string or
        // absent. In that case the "app_name" string resource is tried, and if that is missing too
        // the name is set to empty.
        int stringId = applicationInfo.labelRes;
        if (stringId != 0) {
            String app_title = getResources().getString(stringId);
            remoteViews.setTextViewText(R.id.nv_carouselAppName, app_title);
        } else {
            int appTitleID = getResources().getIdentifier("app_name", "string", getPackageName());
            if (appTitleID != 0) {
                String appTitle = getResources().getString(appTitleID);
                if (!appTitle.isEmpty() && !appTitle.equals(null)) {
                    remoteViews.setTextViewText(R.id.nv_carouselAppName, appTitle);
                } else {
                    remoteViews.setTextViewText(R.id.nv_carouselAppName, "");
                }
            } else {
                remoteViews.setTextViewText(R.id.nv_carouselAppName, "");
            }
        }
        // Builds the layout's 12-hour clock text from the device time. 13:05 becomes hour 1, PM,
        // giving "1:05 PM". 00:07 becomes hour 0 and then 12, giving "12:07 AM". 12:30 becomes 0
        // and then 12, giving "12:30 PM".
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        String timeType = "AM";
        if (hour >= 12) {
            hour = hour - 12;
            timeType = "PM";
        }
        if (hour==0) {
            hour = 12; // "0" should be "12"
        }
        int minute = c.get(Calendar.MINUTE);
        String timeText;
        if (minute < 10)
            timeText = hour + ":0" + minute + " " + timeType;
        else
            timeText = hour + ":" + minute + " " + timeType;

        remoteViews.setTextViewText(R.id.nv_carouselTime, timeText);
        // The small icon is resolved in this order. First the "monoIcon" extra. Then the drawable
        // named by the "nv_monoImageName" string resource. Then "sm_push_logo" on Lollipop and
        // later, or "sm_push" on older versions, also when the extra names no drawable.
        Boolean default_monoIconImg = false;
        // A "monoIcon" extra that is present but empty, or that names no drawable, goes straight
        // to the built-in defaults. The nv_monoImageName resource is not tried in that case.
        if(parentIntent.hasExtra("monoIcon")){
            String monoIconImgName = parentIntent.getExtras().getString("monoIcon");
            if (!monoIconImgName.isEmpty() && !monoIconImgName.equals(null)&& !monoIconImgName.equals("")) {
                int monoIconID = getResources().getIdentifier(monoIconImgName, "drawable", getPackageName());
                if (monoIconID != 0) {
                    notificationBuilder.setSmallIcon(monoIconID);
                } else {
                    default_monoIconImg = true;
                }

            }
            else{
                default_monoIconImg = true;
            }
        }
        else {
            int monoIconImgNameID = getResources().getIdentifier("nv_monoImageName", "string", getPackageName());
            if (monoIconImgNameID != 0) {
                String monoIconImgName = getString(monoIconImgNameID);
                int monoIconID = getResources().getIdentifier(monoIconImgName, "drawable", getPackageName());
                if (monoIconID != 0) {
                    notificationBuilder.setSmallIcon(monoIconID);
                } else {
                    default_monoIconImg = true;
                }
            } else {
                default_monoIconImg = true;
            }
        }
        if(default_monoIconImg == true) {
            // If the default drawable is not found either, this code sets no small icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int smallIconID = getResources().getIdentifier("sm_push_logo", "drawable", getPackageName());
                if (smallIconID != 0) {
                    notificationBuilder.setSmallIcon(smallIconID);
                }

            } else {
                int smallIconID = getResources().getIdentifier("sm_push", "drawable", getPackageName());
                if (smallIconID != 0) {
                    notificationBuilder.setSmallIcon(smallIconID);
                }
            }
        }
        // Colour applies only from API 20 (KITKAT_WATCH) on. The "push_small_icon_background"
        // colour resource is used if it exists. If it is missing, or loading it throws, a fixed
        // fallback colour is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            int icon_bg_colorID = getResources().getIdentifier("push_small_icon_background", "color", getPackageName());
            if (icon_bg_colorID != 0) {
                try {
                    int bgColor = getResources().getColor(icon_bg_colorID);
                    notificationBuilder.setColor(bgColor);
                }catch (Exception e){
                    Logger.log(context, Logger.LogLevel.ERROR, logTag, " Push MonoIcon Color is not defined!!", 0);
                    notificationBuilder.setColor(Color.parseColor("#a03844"));
                }

            } else {
                notificationBuilder.setColor(Color.parseColor("#a03844"));
            }
        }
        remoteViews.setImageViewBitmap(R.id.nv_carouseSmallIcon, defaultIcon);
        // defaultTarget "0" opens TempActivity, which receives the URL as "NextActivity". Values
        // "1" to "4" go to OpenUrlService with the target itself as an extra. No body intent is
        // built here for any other value, including "".
        if(defaultTarget.equals("0")){
            //    Open a Activity with 'defaultURL'
            try {
                launchIntent = new Intent(context, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                launchIntent.putExtra("NextActivity", defaultUrl);

                launchIntent.putExtra("actionParamsArray", actionParams);
                // clickType "0" and callToAction 0 mark a body tap, as opposed to the buttons' "1"
                // and "2".
                launchIntent.putExtra("clickType", "0");
                launchIntent.putExtra("type", type);

                try {
                    launchIntent.putExtra("callToAction", 0);
                }catch (Exception e){
                    Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error27 = "+e, 0);

                }
                try{
                    launchIntent.putExtra("actionExtra",actionExtra);
                }catch(Exception e){
                    Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error28 = "+e, 0);

                }
                try {
                    // nid and tag are added only when present, so the receiver sees them absent
                    // rather than present with a null value.
                    if (notificationNid != null)
                        launchIntent.putExtra("nid", notificationNid);
                } catch (Exception e) {
                    Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error29 = "+e, 0);

                }
                try {
                    launchIntent.putExtra("journeyInfo", journeyInfo);
                } catch (Exception e) {
                    Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error30 = "+e, 0);

                }
                try {
                    if (notificationTag != null)
                        launchIntent.putExtra("tag", notificationTag);
                } catch (Exception e) {
                    Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error31 = "+e, 0);
                }
            }catch (Exception e){
                Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error26 = "+e, 0);

            }
        }else if (defaultTarget.equals("1")||
                defaultTarget.equals("2")||
                defaultTarget.equals("3")||
                defaultTarget.equals("4")){
            launchIntent = new Intent(UpdateCrouselPN.this, OpenUrlService.class);
            try {
                launchIntent.putExtra("target", defaultTarget);

                try {
                    launchIntent.putExtra("url", defaultUrl);
                }catch(Exception e){
                    Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error33 = "+e, 0);

                }
                try {
                    launchIntent.putExtra("clickType", "0");
                }catch(Exception e){
                    Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error34 = "+e, 0);

                }
                try {
                    if (notificationNid != null)
                        launchIntent.putExtra("nid", notificationNid);
                }catch(Exception e){
                    Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error35 = "+e, 0);

                }
                try {
                    if(notificationTag!=null)
                        launchIntent.putExtra("tag",notificationTag);
                }catch(Exception e){
                    Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error36 = "+e, 0);

                }

                try {
                    launchIntent.putExtra("journeyInfo", journeyInfo);

                } catch (Exception e) {
                    Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error37 = "+e, 0);

                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error32 = "+e, 0);

            }
        }
        // Each request code is taken from the clock, so every PendingIntent differs from earlier
        // ones. Without this, an equal older PendingIntent would be handed back with its old
        // extras. The image tap and the two buttons add 1, 2 and 3, so they also differ from this
        // one made in the same millisecond.
        try {
            PendingIntent contentPendingIntent;
            // getActivity is used for the TempActivity case and getService for OpenUrlService. Any
            // failure is caught, and the notification is then posted without a body tap action.
            if(defaultTarget.equals("0"))
                contentPendingIntent = PendingIntent.getActivity(UpdateCrouselPN.this, (int) System.currentTimeMillis(), launchIntent, Constants.immutableFlag);
            else
                contentPendingIntent = PendingIntent.getService(UpdateCrouselPN.this, (int) System.currentTimeMillis(), launchIntent, Constants.immutableFlag);

            notificationBuilder.setContentIntent(contentPendingIntent);
        }catch (Exception e){
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error38 = "+e, 0);

        }

        Intent imageClickIntent = null;


        try {
            // The image tap follows the current slide. Kind "0" opens TempActivity with "v" as
            // "NextActivity". Kinds "1" and "2" go to OpenUrlService with the kind itself as
            // "target". The "actionType" extra carries the slide index as text; for example slide
            // 2 sends "2". Other kinds build no intent.
            if (actionType.equals("0")) {
//            Open a Activity with 'actionURL'
                imageClickIntent = new Intent(UpdateCrouselPN.this, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                imageClickIntent.putExtra("NextActivity", actionValue);
                imageClickIntent.putExtra("actionParamsArray", actionParams);
                imageClickIntent.putExtra("type", type);
                imageClickIntent.putExtra("actionType", String.valueOf(currentPosition));
                if (notificationNid != null)
                    imageClickIntent.putExtra("nid", notificationNid);
                if (notificationTag != null)
                    imageClickIntent.putExtra("tag", notificationTag);
                try {
                    imageClickIntent.putExtra("journeyInfo", journeyInfo);
                } catch (Exception e) {
                    Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error39 = "+e, 0);
                }

            } else if (actionType.equals("1") || actionType.equals("2")) {
                try {
                    imageClickIntent = new Intent(UpdateCrouselPN.this, OpenUrlService.class);
                    imageClickIntent.putExtra("target", actionType);
                    imageClickIntent.putExtra("url", actionValue);
                    imageClickIntent.putExtra("actionType", Integer.toString(currentPosition));
                    if (notificationNid != null)
                        imageClickIntent.putExtra("nid", notificationNid);
                    if (notificationTag != null)
                        imageClickIntent.putExtra("tag", notificationTag);
                    try {
                        imageClickIntent.putExtra("journeyInfo", journeyInfo);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error40 = "+e, 0);
                    }
                } catch (Exception e) {
                    // failures while building this intent are ignored
                }
            }

        }catch (Exception e){
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error41 = "+e, 0);

        }

        try {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(imageClickIntent);
            // The same actionType test as above decides between an activity and a service
            // PendingIntent.
            if (actionType.equals("0"))
                imagePendingIntent = PendingIntent.getActivity(UpdateCrouselPN.this, (int) System.currentTimeMillis() + 1, imageClickIntent, Constants.immutableFlag);
            else
                imagePendingIntent = PendingIntent.getService(UpdateCrouselPN.this, (int) System.currentTimeMillis() + 1, imageClickIntent, Constants.immutableFlag);

            // Only the image view gets this handler, so image taps run the slide's own action
            // instead of the body target.
            remoteViews.setOnClickPendingIntent(R.id.nv_carouselFrameImages, imagePendingIntent);
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error42 = "+e, 0);
        }

        try {
            // Neighbours exist only inside the array bounds. With 4 slides, position 0 leaves prev
            // unchanged at 9999 and sets next to 1, so only the next arrow shows. Position 3 sets
            // prev to 2 and leaves next unchanged, since 3 < 3 fails.
            if (currentPosition - 1 >= 0) {
                prevPosition  = currentPosition- 1;
            }


            // If carouselArray could not be read, length() throws. The catch then skips the
            // visibility step, and both arrows keep the layout's default visibility.
            if (currentPosition < carouselArray.length()-1) {
                nextPosition = currentPosition + 1;

            }

            if (prevPosition == 9999) {
                remoteViews.setViewVisibility(R.id.nv_carouselPrevious, View.GONE);

            } else {
                remoteViews.setViewVisibility(R.id.nv_carouselPrevious, View.VISIBLE);

            }
            if (nextPosition == 9999) {
                remoteViews.setViewVisibility(R.id.nv_carouselNext, View.GONE);

            } else {
                remoteViews.setViewVisibility(R.id.nv_carouselNext, View.VISIBLE);

            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error43 = "+e, 0);
        }

        Logger.log(context, Logger.LogLevel.ERROR, logTag, "prevID2 = "+prevPosition+"           currID2 = "+currentPosition+
                "         nextID2 = "+nextPosition, 2);

        Intent prevIntent = null, nextIntent = null;

        try {
          // The class is named by string, so ClassNotFoundException is caught. The intent starts
          // this service again and copies every setting, so the next start rebuilds the same
          // notification with only "nextId" changed to the previous index.
          prevIntent = new Intent(this, Class.forName("com.welmetix.welmetix.push.crousel.UpdateCrouselPN"));
          prevIntent.putExtra("nextId", prevPosition);
            prevIntent.putExtra("notiID", notificationId);
            prevIntent.putExtra("nid", notificationNid);
            prevIntent.putExtra("tag", notificationTag);

            prevIntent.putExtra("title", notificationTitle);
            prevIntent.putExtra("message", message);
            prevIntent.putExtra("summary", summary);
            prevIntent.putExtra("type", type);
            prevIntent.putExtra("icon", icon);
            // Arrays are passed back as their JSON text, which onStartCommand parses again.
            if(savedIconArray!=null)
                prevIntent.putExtra("crouselSavedIconArray", savedIconArray.toString());
            prevIntent.putExtra("btnTitleOne", btnTitleOne);
            prevIntent.putExtra("btnUrlOne", btnUrlOne);
            prevIntent.putExtra("btnTitleTwo", btnTitleTwo);
            prevIntent.putExtra("btnUrlTwo", btnUrlTwo);
            prevIntent.putExtra("actionExtra", actionExtra);
            prevIntent.putExtra("btnTargetOne", btnTargetOne);
            prevIntent.putExtra("btnTargetTwo", btnTargetTwo);
            prevIntent.putExtra("defaultTarget", defaultTarget);
            prevIntent.putExtra("defaultUrl", defaultUrl);
            if(actionParams!=null)
                prevIntent.putExtra("actionParamsArray", actionParams);
            if(journeyInfo!=null)
                prevIntent.putExtra("journeyInfo", journeyInfo);

            // Same copy as prevIntent, but with "nextId" set to the next index.
            nextIntent = new Intent(this, Class.forName("com.welmetix.welmetix.push.crousel.UpdateCrouselPN"));

            nextIntent.putExtra("nextId", nextPosition);
            nextIntent.putExtra("notiID", notificationId);
            nextIntent.putExtra("nid", notificationNid);
            nextIntent.putExtra("tag", notificationTag);

            nextIntent.putExtra("title", notificationTitle);
            nextIntent.putExtra("message", message);
            nextIntent.putExtra("summary", summary);
            nextIntent.putExtra("type", type);
            nextIntent.putExtra("icon", icon);
            nextIntent.putExtra("defaultTarget", defaultTarget);
            nextIntent.putExtra("defaultUrl", defaultUrl);
            if(savedIconArray!=null)
                nextIntent.putExtra("crouselSavedIconArray", savedIconArray.toString());
            nextIntent.putExtra("btnTitleOne", btnTitleOne);
            nextIntent.putExtra("btnUrlOne", btnUrlOne);
            nextIntent.putExtra("btnTitleTwo", btnTitleTwo);
            nextIntent.putExtra("btnUrlTwo", btnUrlTwo);
            nextIntent.putExtra("actionExtra", actionExtra);
            nextIntent.putExtra("btnTargetOne", btnTargetOne);
            nextIntent.putExtra("btnTargetTwo", btnTargetTwo);
            if(actionParams!=null)
                nextIntent.putExtra("actionParamsArray", actionParams);
            if(journeyInfo!=null)
                nextIntent.putExtra("journeyInfo", journeyInfo);

        } catch (ClassNotFoundException e) {
            Logger.log(context, Logger.LogLevel.ERROR, logTag, "ClassNotFoundException = "+e, 0);
        }


        // The request code is the clock minus 1, while the next intent uses plus 1. Both intents
        // target this same service class, so distinct codes keep them from matching one
        // PendingIntent that would carry one set of extras.
        prevPendingIntent = PendingIntent.getService(this, (int)System.currentTimeMillis()-1, prevIntent, Constants.immutableFlag);
        // Prev and next are also added as standard notification actions, labelled with the button
        // titles, each only when that neighbour exists.
        if(prevPosition!=9999)
            notificationBuilder.addAction(R.drawable.small, btnTitleOne, prevPendingIntent);
        nextPendingIntent = PendingIntent.getService(this, (int)System.currentTimeMillis()+1, nextIntent, Constants.immutableFlag);
        if(nextPosition!=9999)
            notificationBuilder.addAction(R.drawable.small, btnTitleTwo, nextPendingIntent);
        // Type "6" uses the arrow views for navigation. An arrow hidden above for a missing
        // neighbour keeps its handler but cannot be tapped.
        if(type.equals("6")) {
            remoteViews.setOnClickPendingIntent(R.id.nv_carouselPrevious, prevPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.nv_carouselNext, nextPendingIntent);
        }else if (type.equals("3")){
            // Type "3" hides the arrows again here, because the neighbour step above may have made
            // them visible. It wires action buttons 1 and 2 to previous and next only when that
            // neighbour exists.
            remoteViews.setViewVisibility(R.id.nv_carouselPrevious, View.GONE);
            remoteViews.setViewVisibility(R.id.nv_carouselNext, View.GONE);
            if(prevPosition!=9999)
                remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn1, prevPendingIntent);
            if(nextPosition!=9999)
                remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn2, nextPendingIntent);
        }
        // Layout button labels fall back to "Previous" and "Next". The notification actions added
        // above use btnTitleOne and btnTitleTwo exactly as given.
        String titleOne = "Previous", titleTwo = "Next";
        if (btnTitleOne != null && !btnTitleOne.isEmpty())
            titleOne = btnTitleOne;

        if (btnTitleTwo != null && !btnTitleTwo.isEmpty())
            titleTwo = btnTitleTwo;

        remoteViews.setTextViewText(R.id.nv_carouselActionBtn1, titleOne);
       remoteViews.setTextViewText(R.id.nv_carouselActionBtn2, titleTwo);

        // Type "6" gives each button its own call to action. A button is shown only when both its
        // title and URL are non-empty; otherwise its view is hidden. Its target must then be
        // present, since btnTargetOne and btnTargetTwo are compared without a null check.
        if(type.equals("6")) {
            TaskStackBuilder buttonOneStackBuilder = TaskStackBuilder.create(this);
            TaskStackBuilder buttonTwoStackBuilder = TaskStackBuilder.create(this);
            if (btnTitleOne != null && btnUrlOne != null && !btnTitleOne.isEmpty() && !btnUrlOne.isEmpty()) {
                PendingIntent buttonOnePendingIntent = null;
                Intent buttonOneIntent = null;
                // Target "0" opens TempActivity through a TaskStackBuilder with
                // FLAG_UPDATE_CURRENT, clickType "1" and callToAction 1. Target "5" restarts this
                // service. Any other target goes to OpenUrlService.
                if (btnTargetOne.equals("0")) {
                    try {
                        buttonOneIntent = new Intent(this, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                        buttonOneIntent.putExtra("NextActivity", btnUrlOne);
                        buttonOneIntent.putExtra("actionParamsArray", actionParams);
                        buttonOneIntent.putExtra("clickType", "1");
                        buttonOneIntent.putExtra("type", type);

                        try {
                            buttonOneIntent.putExtra("callToAction", 1);

                        } catch (Exception e) {
                            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error44 = "+e, 0);
                        }

                        try {
                            buttonOneIntent.putExtra("actionExtra",actionExtra);


                        }catch(Exception e){
                            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error45 = "+e, 0);
                        }
                        if(notificationTag!=null)
                            buttonOneIntent.putExtra("tag",notificationTag);
                        if (notificationNid != null)
                            buttonOneIntent.putExtra("nid", notificationNid);
                        try {

                            buttonOneIntent.putExtra("journeyInfo", journeyInfo);
                        } catch (Exception e) {
                            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error46 = "+e, 0);

                        }
                        buttonOneStackBuilder.addNextIntent(buttonOneIntent);
                        buttonOnePendingIntent = buttonOneStackBuilder.getPendingIntent((int) System.currentTimeMillis() + 2, PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error47 = "+e, 0);
                    }


                } else if (btnTargetOne.equals("5")) {
                    // Reuses the very intent that started this service and adds "TIME", parsed
                    // from btnUrlOne as a long; for example "600000" gives 600000L. The parse is
                    // outside any try, so a non-numeric URL throws out of buildNotification before
                    // anything is posted.
                    buttonOneIntent = parentIntent;
                    buttonOneIntent.putExtra("TIME", Long.parseLong(btnUrlOne));
                    buttonOneIntent.putExtra("notiID", notificationId);
                    buttonOneStackBuilder.addNextIntent(buttonOneIntent);
                    buttonOnePendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis() + 2, buttonOneIntent, Constants.immutableFlag);

                } else {
                    try {
                        buttonOneIntent = new Intent(UpdateCrouselPN.this, OpenUrlService.class);
                        buttonOneIntent.putExtra("target", btnTargetOne);
                        buttonOneIntent.putExtra("url", btnUrlOne);
                        buttonOneIntent.putExtra("notiID", notificationId);
                        buttonOneIntent.putExtra("clickType", "1");
                        if (notificationTag != null)
                            buttonOneIntent.putExtra("tag", notificationTag);
                        if (notificationNid != null)
                            buttonOneIntent.putExtra("nid", notificationNid);
                        try {
                            buttonOneIntent.putExtra("journeyInfo", journeyInfo);
                        } catch (Exception e) {
                            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error48 = "+e, 0);

                        }

                        buttonOnePendingIntent = PendingIntent.getService(UpdateCrouselPN.this, (int) System.currentTimeMillis() + 2, buttonOneIntent, Constants.immutableFlag);
                    } catch (Exception e) {
                        // the button is left without its own action
                    }
                }

                // The button is both a system action and the layout button. If building its intent
                // failed, null is passed as the PendingIntent.
                notificationBuilder.addAction(0, btnTitleOne, buttonOnePendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn1, buttonOnePendingIntent);
            } else
                remoteViews.setViewVisibility(R.id.nv_carouselActionBtn1, View.GONE);

            // The second button mirrors the first, with clickType "2", callToAction 2 and request
            // code offset 3.
            if (btnTitleTwo != null && btnUrlTwo != null && !btnTitleTwo.isEmpty() && !btnUrlTwo.isEmpty()) {
                Intent buttonTwoIntent = null;
                PendingIntent buttonTwoPendingIntent = null;
                if (btnTargetTwo.equals("0")) {
                    try {
                        buttonTwoIntent = new Intent(this, Class.forName("com.welmetix.welmetix.internal.TempActivity"));
                        buttonTwoIntent.putExtra("NextActivity", btnUrlTwo);
                        buttonTwoIntent.putExtra("actionParamsArray", actionParams);
                        buttonTwoIntent.putExtra("clickType", "2");
                        buttonTwoIntent.putExtra("type", type);

                        try {
                            buttonTwoIntent.putExtra("callToAction", 2);

                        } catch (Exception e) {
                            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error50 = "+e, 0);

                        }

                        try {
                            buttonTwoIntent.putExtra("actionExtra",actionExtra);


                        }catch(Exception e){
                            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error51 = "+e, 0);

                        }
                        if(notificationTag!=null)
                            buttonTwoIntent.putExtra("tag",notificationTag);
                        if (notificationNid != null)
                            buttonTwoIntent.putExtra("nid", notificationNid);
                        try {

                            buttonTwoIntent.putExtra("journeyInfo", journeyInfo);
                        } catch (Exception e) {
                            Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error52 = "+e, 0);
                        }
                        buttonTwoStackBuilder.addNextIntent(buttonTwoIntent);
                        buttonTwoPendingIntent = buttonTwoStackBuilder.getPendingIntent((int) System.currentTimeMillis() + 3, PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
                    } catch (Exception e) {
                        Logger.log(context, Logger.LogLevel.ERROR, logTag, "Error49 = "+e, 0);
                    }


                } else if (btnTargetTwo.equals("5")) {
                    buttonTwoIntent = parentIntent;
                    // As for button one, a non-numeric btnUrlTwo throws here before anything is
                    // posted.
                    buttonTwoIntent.putExtra("TIME", Long.parseLong(btnUrlTwo));
                    buttonTwoIntent.putExtra("notiID", notificationId);
                    buttonOneStackBuilder.addNextIntent(buttonTwoIntent);
                    buttonTwoPendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis() + 3, buttonTwoIntent, Constants.immutableFlag);

                } else {
                    try {
                        buttonTwoIntent = new Intent(UpdateCrouselPN.this, OpenUrlService.class);
                        buttonTwoIntent.putExtra("target", btnTargetTwo);
                        buttonTwoIntent.putExtra("url", btnUrlTwo);
                        buttonTwoIntent.putExtra("clickType", "2");

                        try {
                            buttonTwoIntent.putExtra("journeyInfo", journeyInfo);
                        } catch (Exception e) {
                            Logger.log(Logger.LogLevel.ERROR, logTag, "Error53 = "+e, 0);

                        }
                        if(notificationTag!=null)
                            buttonTwoIntent.putExtra("tag",notificationTag);
                        if (notificationNid != null)
                            buttonTwoIntent.putExtra("nid", notificationNid);
                        buttonTwoPendingIntent = PendingIntent.getService(UpdateCrouselPN.this, (int) System.currentTimeMillis() + 3, buttonTwoIntent, Constants.immutableFlag);
                    } catch (Exception e) {
                        // the button is left without its own action
                    }
                }

                notificationBuilder.addAction(0, btnTitleTwo, buttonTwoPendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.nv_carouselActionBtn2, buttonTwoPendingIntent);
            } else
                remoteViews.setViewVisibility(R.id.nv_carouselActionBtn2, View.GONE);
        }

        // The large icon is the "icon" image of the first savedIconArray entry, loaded from
        // CrouselIconFolder. A null array, an empty name, a missing file or any exception falls
        // back to the app icon.
        Bitmap iconLargeImage = null;
        Boolean setDefaultIcon = false;
        try{
            if(savedIconArray==null){
                setDefaultIcon = true;
            }
            else {
                String  iconName = savedIconArray.getJSONObject(0).getString("icon");
                if( iconName == null)
                    setDefaultIcon = true;
                else if(iconName.isEmpty())
                    setDefaultIcon = true;
                else {
                    iconLargeImage = storageHelper.loadImage(iconName,"CrouselIconFolder");
                    if (iconLargeImage != null) {
                        notificationBuilder.setLargeIcon(iconLargeImage);
                    }
                    else
                        setDefaultIcon = true;
                }
            }
        }catch (Exception e){
            setDefaultIcon = true;

        }

        if(setDefaultIcon)
                notificationBuilder.setLargeIcon(defaultIcon);
        // build() runs only after every setter, because later builder changes would not reach this
        // Notification.
        notification = notificationBuilder.build();
        // Posting under the same id, and the same tag when it is non-empty, replaces the shown
        // notification, so a slide change appears in place. The id is Integer.parseInt of nid, so
        // nid must be a decimal int string. Otherwise the exception leaves buildNotification
        // before stopSelf.
        if (notificationTag != null && !notificationTag.equals("") && !notificationTag.isEmpty()) {
            notificationManager.notify(notificationTag, Integer.parseInt(notificationNid), notification);
        } else {
            notificationManager.notify(Integer.parseInt(notificationNid), notification);
        }

        // Stops after one post. The next tap on an arrow or action starts the service again with a
        // new intent.
        stopSelf();
    }




}
