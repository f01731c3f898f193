/*
 * Shows a five-star rating notification built from a push bundle, and redraws it each time a star
 * is tapped. onStartCommand parses the bundle into PushData and records the tapped star count. A
 * fixed chain then runs: initFromPushData copies the fields, loadRatingImages swaps in stored
 * bitmaps, styleRatingStars colors the stars and wires the submit button, attachStarIntents wires
 * each star to restart this service, buildRatingNotification fills the layout, and
 * postNotification posts it and stops the service. Each step calls the next one at its own end, so
 * the call order is fixed by the method bodies. The fields set early are the shared state every
 * later step reads.
 */
package com.welmetix.welmetix.push.rate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.BitmapCodec;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.Logger.LogLevel;
import com.welmetix.welmetix.internal.OpenUrlService;
import com.welmetix.welmetix.push.PushData;
import com.welmetix.welmetix.push.PushNotificationBuilder;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateRatingPN extends Service {
    /**
     * Custom layout that becomes the expanded view. Every step of the chain writes into this same
     * instance before it is posted.
     */
    private RemoteViews ratingView;
    private NotificationCompat.Builder notificationBuilder;
    private Bitmap icon, bigImage;
    /**
     * Filled from PushData in initFromPushData, except askReview, which onStartCommand reads
     * straight from the bundle. attachStarIntents packs them back into the bundle each star tap
     * delivers.
     */
    private String title, message, btnTitle, notificationId, tag, journeyInfo, btnTarget, btnUrl, type, actionParams, actionExtra, askReview;
    /**
     * Number of highlighted stars. On a new instance it is 0 unless the start intent carried
     * countStar. styleRatingStars colors stars 1 through this value.
     */
    private int rating;
    private NotificationManager notificationManager;
    private PushNotificationBuilder pushManager;
    /**
     * Created fresh in each onStartCommand before initFromPushData writes PUSH-NID into it, so it
     * must exist before the chain starts. It is attached to one of the error logs.
     */
    private JSONObject payload;
    private String ratingApi, ratingColor, sid;

    /**
     * Sets up the builder, layout and manager, then copies the parsed push fields and starts the
     * chain through loadRatingImages. The two try blocks are separate, so a failed setup is logged
     * and field copying still runs. An exception while copying fields is caught before
     * loadRatingImages is reached, so nothing is built in that case.
     */
    private void initFromPushData(PushData pushData) {
        try {
            pushManager = PushNotificationBuilder.getInstance();
            notificationBuilder = pushManager.createNotificationBuilder(Constants.emptyString, this);
            ratingView = new RemoteViews(getPackageName(), R.layout.rating_push);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-URPN", "Error6 = " + e, 0);
        }

        try {
            notificationId = pushData.getNid();
            payload.put("PUSH-NID", notificationId);
            sid = pushData.getSid();
            tag = pushData.getTag();
            type = pushData.getType();
            title = pushData.getTitle();
            message = pushData.getMessage();

            btnTitle = pushData.getBtnTitleOne();
            btnTarget = pushData.getBtnTargetOne();
            btnUrl = pushData.getBtnUrlOne();

            journeyInfo = pushData.getJourneyInfo();
            actionParams = pushData.getActionParams();
            actionExtra = pushData.getActionExtra();

            ratingApi = pushData.getRatingApi();
            ratingColor = pushData.getCrouselValue(); //Rating-Select-Color.
            // Default icon; loadRatingImages replaces it when the stored rating file has a
            // non-empty rate_icon.
            icon = pushData.getBigBitmap();
            loadRatingImages();
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-URPN", "Error7 = " + e, 0);
        }
    }

    /**
     * Reads the first object of the JSON array stored under "rating_" plus the notification id,
     * e.g. "rating_42" for nid 42. It decodes rate_icon into icon and rate_rich into bigImage when
     * each is present and non-empty. Missing keys leave icon unchanged and bigImage null.
     * styleRatingStars runs after the try, so a missing or unreadable file still leads to a
     * notification.
     */
    private void loadRatingImages() {
        try {
            JSONArray j_array = AppUtils.getInstance(this).readJsonArrayFile(this, "rating_" + notificationId, 1);
            if (j_array != null) {
                JSONObject ratingJson = j_array.getJSONObject(0);
                if (ratingJson != null && ratingJson.length() > 0) {
                    if (ratingJson.has("rate_icon")) {
                        String ratingIcon = ratingJson.getString("rate_icon");
                        if (ratingIcon != null && !ratingIcon.isEmpty()) {
                            icon = BitmapCodec.decodeBitmap(ratingIcon);
                        }
                    }

                    if (ratingJson.has("rate_rich")) { //Rich Push.
                        String nv_ratingBigImage = ratingJson.getString("rate_rich");
                        if (nv_ratingBigImage != null && !nv_ratingBigImage.isEmpty()) {
                            bigImage = BitmapCodec.decodeBitmap(nv_ratingBigImage);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-URPN", "Error8 = " + e, 0, payload);
        }
        styleRatingStars();
    }

    /**
     * Resets all five star views to the unselected color, then colors stars 1..rating with the
     * selected color. For rating 3, stars 1–3 are selected and 4–5 stay unselected; for rating 0
     * none are. Star ids are looked up by the names rating_star1 to rating_star5, matching the
     * R.id values attachStarIntents uses.
     */
    private void styleRatingStars() {
        try {
            int nv_num_of_ratings = 5;
            for (int nv_ratingScore = 1; nv_ratingScore <= nv_num_of_ratings; nv_ratingScore++) {
                int nv_ratingIconResID = getResources().getIdentifier("rating_star" + nv_ratingScore, "id", getPackageName());
                ratingView.setTextColor(nv_ratingIconResID, getResources().getColor(R.color.nvRatingUnSelectColor));
            }

            for (int nv_ratingScore = 1; nv_ratingScore <= rating; nv_ratingScore++) {
                int nv_ratingIconResID = getResources().getIdentifier("rating_star" + nv_ratingScore, "id", getPackageName());

                //Complex custom-Select color.
                if (ratingColor != null && !ratingColor.isEmpty()) {
                    ratingView.setTextColor(nv_ratingIconResID, Color.parseColor(ratingColor));
                } else {
                    ratingView.setTextColor(nv_ratingIconResID, getResources().getColor(R.color.nvRatingSelectColor));
                }
            }

            try {
                // Submit taps go to OpenUrlService carrying the current star count. This intent is
                // rebuilt on every redraw, so it always holds the latest rating.
                Intent nv_submitIntent = new Intent(this, OpenUrlService.class);
                nv_submitIntent.putExtra("tag", tag);
                nv_submitIntent.putExtra("nid", notificationId);
                nv_submitIntent.putExtra("clickType", "1"); //1 = Ratings.
                nv_submitIntent.putExtra("rating", rating);
                nv_submitIntent.putExtra("ratingApi", ratingApi);
                nv_submitIntent.putExtra("askReview", askReview);
                nv_submitIntent.putExtra("journeyInfo", journeyInfo);

                // Request code is the clock reading truncated to int.
                PendingIntent nv_submit_target_pendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(), nv_submitIntent, Constants.immutableFlag);
                ratingView.setOnClickPendingIntent(R.id.rating_submit, nv_submit_target_pendingIntent);
            } catch (Exception e) {
                Logger.log(LogLevel.ERROR, "NV-URPN", "Error9 = " + e, 0);
            }

        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-URPN", "Error10 = " + e, 0);
        }
        // Called after both catches, so star wiring and building still happen when coloring
        // failed.
        attachStarIntents();
    }

    /**
     * Fills the layout and finishes the shared builder. The custom view becomes the big content
     * view, while title and message also set the standard text. Without a decoded big image,
     * rating_frame and rating_bigImg keep the visibility the layout gives them.
     */
    private void buildRatingNotification() {
        try {
            ratingView.setTextViewText(R.id.rating_title, title);
            ratingView.setTextViewText(R.id.rating_message, message);
            ratingView.setImageViewBitmap(R.id.rating_icon, icon);

            //Setting-Text of submit button.
            if (btnTitle != null && !btnTitle.isEmpty()) {
                ratingView.setTextViewText(R.id.rating_submit, btnTitle);
            } else {
                // Fallback label when the push gave no button title.
                ratingView.setTextViewText(R.id.rating_submit, "Submit");
            }

            if (bigImage != null) { //Rich Push.
                ratingView.setImageViewBitmap(R.id.rating_bigImg, bigImage);
                ratingView.setViewVisibility(R.id.rating_frame, View.VISIBLE);
                ratingView.setViewVisibility(R.id.rating_bigImg, View.VISIBLE);
            }

            // Auto-cancel removes the notification once its body is tapped.
            notificationBuilder.setContentTitle(title)
                    .setContentText(message)
                    .setCustomBigContentView(ratingView)
                    .setAutoCancel(true)
                    .setVibrate(new long[0])
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setLargeIcon(icon).setSmallIcon(R.drawable.sm_push_logo)
                    .setColor(pushManager.getIconColor(this));

            postNotification();

        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-URPN", "Error11 = " + e, 0);
        }
    }

    /**
     * Posts under tag plus numeric id when a tag is set, otherwise under the id alone. A star tap
     * reposts with the same nid and tag, so the manager replaces the shown notification instead of
     * adding another. notificationId must be a decimal int string such as "42"; otherwise parseInt
     * throws and the catch logs it.
     */
    private void postNotification() {
        try {
            if (notificationManager != null) {
                if (tag != null && !tag.isEmpty()) {
                    notificationManager.notify(tag, Integer.parseInt(notificationId), notificationBuilder.build());
                } else {
                    notificationManager.notify(Integer.parseInt(notificationId), notificationBuilder.build());
                }
            } else {
                Logger.log(LogLevel.ERROR, "NV-URPN", "Found notification manager NULL.", 0);
            }
            // Stops the service after posting. Later star taps start it again through their
            // PendingIntents.
            stopSelf();
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-URPN", "Error12 = " + e, 0);
        }
    }

    /**
     * Packs the current fields into a bundle that onStartCommand hands to PushData when a star is
     * tapped. Each star restarts this service with that bundle plus its own countStar, and the
     * whole chain then redraws with the new rating. For example, tapping star 4 delivers countStar
     * 4 and the redraw highlights stars 1–4.
     */
    private void attachStarIntents() {
        Bundle bundle = new Bundle();
        bundle.putString("nid", notificationId);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("btnTitleOne", btnTitle);
        bundle.putString("btnTargetOne", btnTarget);
        bundle.putString("btnUrlOne", btnUrl);
        bundle.putString("actionParamsArray", actionParams);
        bundle.putString("actionExtra", actionExtra);
        bundle.putString("tag", tag);
        bundle.putString("journeyInfo", journeyInfo);
        bundle.putString("soundRes", null);
        bundle.putString("ratingApi", ratingApi);
        bundle.putString("ratingSelectColor", ratingColor);
        bundle.putString("sid", sid);
        bundle.putString("askReview", askReview);
        bundle.putString("type", type);

        // Each star needs its own request code, otherwise the PendingIntents collapse into one.
        try {
            Intent nv_rating1_intent = new Intent(this, UpdateRatingPN.class);
            nv_rating1_intent.putExtra("countStar", 1);
            nv_rating1_intent.putExtra("bundle", bundle);
            PendingIntent nv_ratingPendIntent1 = PendingIntent.getService(this, (int) System.currentTimeMillis() + 1, nv_rating1_intent, Constants.immutableFlag);
            ratingView.setOnClickPendingIntent(R.id.rating_star1, nv_ratingPendIntent1);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-URPN", "Error13 = " + e, 0);
        }

        try {
            Intent nv_rating2_intent = new Intent(this, UpdateRatingPN.class);
            nv_rating2_intent.putExtra("countStar", 2);
            nv_rating2_intent.putExtra("bundle", bundle);
            PendingIntent nv_ratingPendIntent2 = PendingIntent.getService(this, (int) System.currentTimeMillis() + 2, nv_rating2_intent, Constants.immutableFlag);
            ratingView.setOnClickPendingIntent(R.id.rating_star2, nv_ratingPendIntent2);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-URPN", "Error14 = " + e, 0);
        }

        try {
            Intent nv_rating3_intent = new Intent(this, UpdateRatingPN.class);
            nv_rating3_intent.putExtra("countStar", 3);
            nv_rating3_intent.putExtra("bundle", bundle);
            PendingIntent nv_ratingPendIntent3 = PendingIntent.getService(this, (int) System.currentTimeMillis() + 3, nv_rating3_intent, Constants.immutableFlag);
            ratingView.setOnClickPendingIntent(R.id.rating_star3, nv_ratingPendIntent3);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-URPN", "Error15 = " + e, 0);
        }

        try {
            Intent nv_rating4_intent = new Intent(this, UpdateRatingPN.class);
            nv_rating4_intent.putExtra("countStar", 4);
            nv_rating4_intent.putExtra("bundle", bundle);
            PendingIntent nv_ratingPendIntent4 = PendingIntent.getService(this, (int) System.currentTimeMillis() + 4, nv_rating4_intent, Constants.immutableFlag);
            ratingView.setOnClickPendingIntent(R.id.rating_star4, nv_ratingPendIntent4);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-URPN", "Error16 = " + e, 0);
        }

        try {
            Intent nv_rating5_intent = new Intent(this, UpdateRatingPN.class);
            nv_rating5_intent.putExtra("countStar", 5);
            nv_rating5_intent.putExtra("bundle", bundle);
            PendingIntent nv_ratingPendIntent5 = PendingIntent.getService(this, (int) System.currentTimeMillis() + 5, nv_rating5_intent, Constants.immutableFlag);
            ratingView.setOnClickPendingIntent(R.id.rating_star5, nv_ratingPendIntent5);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-URPN", "Error17 = " + e, 0);
        }

        // Reached after all five star blocks. Each block is guarded on its own, so one failing
        // star still leaves the others wired.
        buildRatingNotification();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means this service can only be started, not bound.
        return null;
    }

    /**
     * Entry point for both the first showing and each star tap. It needs a "bundle" extra that
     * PushData can parse. If a piece is missing or parsing fails, it logs a numbered error and
     * builds nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(this, LogLevel.INFO, "NV-URPN", "Update Rating!!", 2);
        // Reset on each start so the logged payload reflects only this delivery. initFromPushData
        // writes into it.
        payload = new JSONObject();
        try {
            if (intent != null && intent.getExtras() != null) {
                if (intent.hasExtra("bundle")) {
                    Bundle b = intent.getExtras().getBundle("bundle");
                    if (b != null) {

                        payload.put("Payload", AppUtils.getInstance(this).dumpExtras(b, false));
                        PushData pushData = new PushData(this, b);
                        boolean parseSuccess = pushData.parse();
                        if (parseSuccess) {
                            if (intent.hasExtra("countStar")) {
                                // Without countStar, as on the first showing, rating keeps its
                                // current value, which is 0 for a new instance.
                                this.rating = intent.getIntExtra("countStar", 0); //Star index from the star intent.
                            }
                            // The star bundle carries the askReview the first parse found; a
                            // re-parse of its resolved ratingApi cannot find it again.
                            askReview = b.getString("askReview");
                            initFromPushData(pushData);
                        } else {
                            Logger.log(this, LogLevel.ERROR, "NV-URPN", "Error1 => Rating-Data parsing error.", 0);
                        }
                    } else {
                        Logger.log(this, LogLevel.ERROR, "NV-URPN", "Error2 => Rating Bundle is NULL.", 0);
                    }
                } else { //Does not have "bundle".
                    Logger.log(this, LogLevel.ERROR, "NV-URPN", "Error3 => Rating Bundle found NULL.", 0);
                }
            } else { //Intent or its extras null.
                Logger.log(this, LogLevel.ERROR, "NV-URPN", "Error4 => Rating Intent found NULL.", 0);
            }
        } catch (Exception e) {
            Logger.log(this, LogLevel.ERROR, "NV-URPN", "Error5 = " + e, 0);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
