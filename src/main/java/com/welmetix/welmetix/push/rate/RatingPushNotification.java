/*
 * Builds and posts a custom five-star rating notification from a push Intent. display checks the
 * Intent's extras and parses them into PushData, then processPushData copies the parsed values
 * into fields and starts a fixed chain in which each step calls the next: loadRichImage,
 * showRichImage when a rich image was stored, loadIconImage, attachRatingActions,
 * buildNotification and postNotification. The fields, the builder, the RemoteViews and the payload
 * JSON are shared state filled by earlier steps and read by later ones. Most steps catch and log
 * their own exceptions, and the three image steps still go on to the next step after a failure.
 */
package com.welmetix.welmetix.push.rate;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.BitmapCodec;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.Logger.LogLevel;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.Constants;
import com.welmetix.welmetix.push.PushNotificationBuilder;
import com.welmetix.welmetix.push.PushData;

import org.json.JSONArray;
import org.json.JSONObject;

public class RatingPushNotification {

    private Context context;

    private Intent intent;

    private String notificationId;

    private String journeyInfo;

    private String tag;

    private String sid;

    private String title;

    private String type;

    private String message;

    /**
     * Starts as the PushData bitmap and is replaced by the decoded icon only when the icon
     * download returns a path.
     */
    private Bitmap largeIcon;

    private String soundName;

    private String actionParamsArray;

    private String richImageUrl;

    private String iconUrl;

    private String btnTitleOne;

    private String btnTargetOne;

    private String btnUrlOne;

    private String actionExtra;

    /**
     * Set by the image downloads and read by cacheRatingImages; stays null when there is no URL or
     * the download returns null.
     */
    private String richImagePath;

    private String iconImagePath;

    private String ratingApi;

    private String ratingSelectColor;

    private String askReview;

    /**
     * factory, builder and remoteViews are created in processPushData and used by every later step
     * of the chain.
     */
    private PushNotificationBuilder factory;

    private NotificationCompat.Builder builder;

    private RemoteViews remoteViews;

    private AppUtils storage;

    /**
     * Diagnostic JSON that collects the raw extras and the notification id, and is passed to the
     * image downloads and to several error logs.
     */
    private JSONObject payload = new JSONObject();

    /**
     * Only stores references; nothing is read from the Intent until display runs.
     */
    public RatingPushNotification(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        storage = AppUtils.getInstance(this.context);
    }

    public void display() {
        try {
            if (intent == null) {
                Logger.log(LogLevel.ERROR, "NV-RPN", "Error4 => PushIntent is NULL.",0);
                return;
            }

            Bundle extras = storage.getIntentExtras(intent);
            // The dump is recorded before the emptiness check, so the payload holds the raw extras
            // even when display returns early.
            payload.put("Payload", storage.dumpExtras(intent.getExtras(), false));
            if (extras == null || extras.isEmpty()) {
                Logger.log(LogLevel.ERROR, "NV-RPN", "Error3 => No PushData found.",0);
                return;
            }

            PushData pushData = new PushData(this.context, extras);

            // A false result ends display here with nothing posted.
            boolean status = pushData.parse();
            if (!status) {
                Logger.log(LogLevel.ERROR, "NV-RPN", "Error2 => PushData parsing failed. ",0);
                return;
            }

            try {
                processPushData(pushData);
            } catch (Exception e) {
                Logger.log(LogLevel.ERROR, "NV-RPN", "Error1 = " + e,0);
            }

        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-RPN", "Error5 = " + e,0);
        }
    }

    private void processPushData(PushData pushData) {

        if (this.context != null) {

            try {
                // Kept in its own try, so a failure here logs Error6 and the field copying below
                // still runs; later steps then meet null views or builder and log their own
                // errors.
                factory = PushNotificationBuilder.getInstance();
                builder = factory.createNotificationBuilder(Constants.RATING_CHANNEL_ID, context);
                remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.rating_push);

            } catch (Exception e) {
                Logger.log(LogLevel.ERROR, "NV-RPN", "Error6 = " + e,0);
            }
            try {

                this.notificationId = pushData.getNid();
                payload.put("PUSH-NID", this.notificationId);
                this.sid = pushData.getSid();
                this.tag = pushData.getTag();
                this.type = pushData.getType();
                this.title = pushData.getTitle();
                this.message = pushData.getMessage();
                this.richImageUrl = pushData.getBigUrl();
                this.iconUrl = pushData.getIcon();
                this.largeIcon = pushData.getBigBitmap();
                this.btnTitleOne = pushData.getBtnTitleOne();
                this.btnTargetOne = pushData.getBtnTargetOne();
                this.btnUrlOne = pushData.getBtnUrlOne();
                this.journeyInfo = pushData.getJourneyInfo();
                this.actionParamsArray = pushData.getActionParams();
                this.actionExtra = pushData.getActionExtra();
                this.soundName = pushData.getSound();
                this.ratingApi = pushData.getRatingApi();
                this.askReview = pushData.getAskReview();
                // ratingSelectColor is taken from the carousel value of PushData.
                this.ratingSelectColor = pushData.getCrouselValue();

                // Deleting the old file before any download means a file left under the same nid
                // by an earlier push cannot outlive this one; cacheRatingImages writes a new file
                // only if at least one image path exists.
                clearRatingCache();

                loadRichImage();

            } catch (Exception e) {
                Logger.log(LogLevel.ERROR, "NV-RPN", "Error7 = " + e,0);
            }

        } else {
            Logger.log(LogLevel.ERROR, "NV-RPN", "Error8 => Found NULL Context. ",0);
        }
    }

    private void loadRichImage() {
        boolean shouldLoadIcon = true;
        try {
            if (this.richImageUrl != null && !this.richImageUrl.isEmpty()) {

                // A null path counts as no rich image, and the icon is still tried below.
                richImagePath = BitmapCodec.downloadImage(this.richImageUrl, payload);

                if (richImagePath != null) {
                    showRichImage();
                    // Cleared after showRichImage because that method already calls loadIconImage,
                    // so the icon step is not run twice.
                    shouldLoadIcon = false;
                }
            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-RPN", "Error9 = " + e,0, payload);
        }

        if (shouldLoadIcon)
            loadIconImage();
    }

    private void showRichImage() {
        try {

            remoteViews.setViewVisibility(R.id.rating_frame, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.rating_bigImg, View.VISIBLE);
            // The big image is decoded from the stored file path, not taken from PushData.
            remoteViews.setImageViewBitmap(R.id.rating_bigImg, BitmapCodec.decodeBitmap(richImagePath));

        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-RPN", "Error10 = " + e,0, payload);
        }

        // Called even when showing the image failed, so the chain always reaches the icon step.
        loadIconImage();
    }

    private void loadIconImage() {
        try {
            if (iconUrl != null && !iconUrl.isEmpty()  ) {
                iconImagePath = BitmapCodec.downloadImage(iconUrl, payload);


                if (iconImagePath != null) {
                    // On any failure largeIcon keeps the PushData bitmap, which may be null.
                    largeIcon = BitmapCodec.decodeBitmap(iconImagePath);
                }

            }
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-RPN", "Error11 = " + e,0, payload);
        }

        // Runs whatever the icon outcome, so a notification can still be built without an icon.
        attachRatingActions();
    }

    private void attachRatingActions() {
        try {


            // All five star Intents carry this same bundle; they differ only in countStar, which
            // holds the star number from 1 to 5.
            Bundle bundle = new Bundle();

            bundle.putString("nid", notificationId);
            bundle.putString("sid", sid);
            bundle.putString("title", title);
            bundle.putString("message", message);
            bundle.putString("btnTitleOne", btnTitleOne);
            bundle.putString("btnTargetOne", btnTargetOne);
            bundle.putString("btnUrlOne", btnUrlOne);
            bundle.putString("type", type);
            bundle.putString("tag", tag);
            bundle.putString("journeyInfo", journeyInfo);
            bundle.putString("actionParamsArray", actionParamsArray);
            bundle.putString("actionExtra", actionExtra);
            bundle.putString("ratingApi", ratingApi);
            bundle.putString("ratingSelectColor", ratingSelectColor);
            bundle.putString("askReview", askReview);

            // Each star needs its own request code, or all stars share the first PendingIntent
            Intent myIntent1 = new Intent(context, UpdateRatingPN.class);
            myIntent1.putExtra("countStar", 1);
            myIntent1.putExtra("bundle", bundle);
            // The cast keeps the low 32 bits of the millisecond clock and the star number is
            // added; if the clock truncates to 1000 and does not move between reads, the codes are
            // 1001 to 1005.
            PendingIntent pendingIntent1 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1, myIntent1, Constants.immutableFlag);
            remoteViews.setOnClickPendingIntent(R.id.rating_star1, pendingIntent1);

            Intent myIntent2 = new Intent(context, UpdateRatingPN.class);
            myIntent2.putExtra("countStar", 2);
            myIntent2.putExtra("bundle", bundle);
            PendingIntent pendingIntent2 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 2, myIntent2, Constants.immutableFlag);
            remoteViews.setOnClickPendingIntent(R.id.rating_star2, pendingIntent2);

            Intent myIntent3 = new Intent(context, UpdateRatingPN.class);
            myIntent3.putExtra("countStar", 3);
            myIntent3.putExtra("bundle", bundle);
            PendingIntent pendingIntent3 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 3, myIntent3, Constants.immutableFlag);
            remoteViews.setOnClickPendingIntent(R.id.rating_star3, pendingIntent3);

            Intent myIntent4 = new Intent(context, UpdateRatingPN.class);
            myIntent4.putExtra("countStar", 4);
            myIntent4.putExtra("bundle", bundle);
            PendingIntent pendingIntent4 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 4, myIntent4, Constants.immutableFlag);
            remoteViews.setOnClickPendingIntent(R.id.rating_star4, pendingIntent4);

            Intent myIntent5 = new Intent(context, UpdateRatingPN.class);
            myIntent5.putExtra("countStar", 5);
            myIntent5.putExtra("bundle", bundle);
            PendingIntent pendingIntent5 = PendingIntent.getService(context, (int) System.currentTimeMillis() + 5, myIntent5, Constants.immutableFlag);
            remoteViews.setOnClickPendingIntent(R.id.rating_star5, pendingIntent5);

            // Building starts only after all five click targets are set; an exception in this
            // method skips both building and posting.
            buildNotification();

        } catch (Exception e) {
            Logger.log(this.context, LogLevel.ERROR, "NV-RPN", "Error13 = " + e,0);
        }
    }

    private void buildNotification() {

        // Called outside the try below because cacheRatingImages catches its own errors, so a
        // cache failure does not stop the notification.
        cacheRatingImages();

        try {

            remoteViews.setTextViewText(R.id.rating_title, title);
            remoteViews.setTextViewText(R.id.rating_message, message);
            // A null largeIcon leaves the icon view with no bitmap.
            remoteViews.setImageViewBitmap(R.id.rating_icon, largeIcon);
            
            // A null or empty button title falls back to the label "Submit".
            if (btnTitleOne != null && !btnTitleOne.isEmpty()  ) {
                remoteViews.setTextViewText(R.id.rating_submit, btnTitleOne);

            } else {
                remoteViews.setTextViewText(R.id.rating_submit, "Submit");

            }

            // The RemoteViews serve only as the expanded content; the collapsed notification uses
            // the plain title, text and large icon.
            builder.setContentTitle(this.title)
                    .setContentText(this.message)
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setCustomBigContentView(remoteViews)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSound(factory.getSoundUri(this.context, this.soundName))
                    .setColor(factory.getIconColor(this.context));

            // Vibration settings are read from the original Intent's extras, not from the parsed
            // PushData.
            factory.applyVibration(context, builder, intent.getExtras());
            postNotification();

        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-RPN", "Error12 = " + e,0);
        }
    }



    private void postNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && builder.build() != null) {

                // The nid must parse as an int; for nid "42" and tag "promo" the call is
                // notify("promo", 42, ...), and a non-numeric nid throws, logs Error14 and posts
                // nothing.
                if (tag == null || tag.isEmpty()) {
                    notificationManager.notify(Integer.parseInt(notificationId), builder.build());
                } else {
                    // Android identifies a notification by tag and id together, so posting the
                    // same pair again replaces the earlier notification.
                    notificationManager.notify(tag, Integer.parseInt(notificationId), builder.build());
                }
            }
        } catch (Exception e) {
            Logger.log(this.context, LogLevel.ERROR, "NV-RPN", "Error14 = " + e,0);
        }
    }


    /**
     * Stores the paths of the downloaded rating images for this notification.
     */
    private void cacheRatingImages() {
        try {

            JSONObject node = new JSONObject();

            boolean isRichAvail = false, isIconAvail = false;

            if (richImagePath != null && !richImagePath.isEmpty()) {
                isRichAvail = true;
                node.put("rate_rich", richImagePath);
            }
            if (iconImagePath != null && !iconImagePath.isEmpty()){
                isIconAvail = true;
                node.put("rate_icon", iconImagePath);
            }

            // With only a rich path "/x/a.png" the file holds [{"rate_rich":"/x/a.png"}]; with
            // neither path no file is written, and the one cleared earlier stays deleted.
            if (isRichAvail || isIconAvail){
                JSONArray arr = new JSONArray();
                arr.put(node);
                storage.writeFile("rating_" + notificationId,
                        arr.toString());
            }

        } catch (Exception e) {
            Logger.log(this.context, LogLevel.ERROR, "NV-RPN", "Error15 = " + e,0);
        }
    }

    /**
     * Removes the stored rating image paths for this notification.
     */
    private void clearRatingCache() {
        try {
            storage.deleteFile("rating_" + notificationId);
        } catch (Exception e) {
            Logger.log(this.context, LogLevel.ERROR, "NV-RPN", "Error16 = " + e,0);
        }
    }
}
