/*
 * Handles a tap on a pushed notification without showing a screen. onStartCommand resets the
 * badge, then handleIntentExtras copies the extras into fields, saves any journey data and sends
 * click stats. The same method then runs, in order, cancelNotification, closing system dialogs,
 * handleRatingApi, removeStoredNotification and handleUrlAction, and all of them read the fields
 * it set. Each of the four private steps catches and logs its own failures, so one of them
 * failing, such as on an unparseable nid, does not stop the later ones. The service stops itself
 * on bad input, after opening a web target, or after opening a rating URL.
 */
package com.welmetix.welmetix.internal;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.inapp.PopupConfig;
import com.welmetix.welmetix.tracking.JourneyStore;
import com.welmetix.welmetix.network.RatingFetchTask;
import com.welmetix.welmetix.network.StatsSender;
import com.welmetix.welmetix.push.GifPushNotification;
import com.welmetix.welmetix.utils.AppUtils;

import java.util.ArrayList;

public class OpenUrlService extends Service {
    /**
     * Appended to ratingApi in handleRatingApi; stays 0 when the extras carry no rating.
     */
    private int rating;
    /**
     * Each field is assigned only when its key is present in the extras, so on an instance kept
     * alive between start commands a value from an earlier command can remain.
     */
    private String url, notificationId, tag, ratingApi, askReview, target, sessionId;
    /**
     * Holds the list loaded in removeStoredNotification so the posted runnable can report its size
     * after the removal.
     */
    private ArrayList<PopupConfig> storedLists;
    private CallToActionLauncher actionHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs before any extras are read, so the badge is cleared even when the intent turns out
        // to be null or empty.
        SessionUtils.resetBadgeCount(this);

        try {
            if (intent != null && intent.getExtras() != null) {

                Bundle extras = intent.getExtras();

                if (extras != null && !extras.isEmpty()) {

                    handleIntentExtras(extras);

                } else {
                    Logger.log(OpenUrlService.this, Logger.LogLevel.ERROR, "NV-OUS",
                            "Error1 => No data found in Intent.", 0);
                    stopSelf();
                }
            } else {
                Logger.log(OpenUrlService.this, Logger.LogLevel.ERROR, "NV-OUS",
                        "Error2 => Intent found NULL.", 0);
                stopSelf();
            }
        } catch (Exception e) {
            Logger.log(OpenUrlService.this, Logger.LogLevel.ERROR, "NV-OUS",
                    "Error3 = " + e, 0);
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void handleIntentExtras(Bundle extras) {

        try {
            // Created first because handleRatingApi and handleUrlAction both launch through it.
            actionHandler = new CallToActionLauncher(OpenUrlService.this);

            if(extras.containsKey("type")) {
                String type = extras.getString("type");
                if(type != null && !type.isEmpty()) {
                    Integer.parseInt(type);
                }
            }
            if(extras.containsKey("target")) {
                target = extras.getString("target");
            }
            if(extras.containsKey("url")) {
                url = extras.getString("url");
            }
            if(extras.containsKey("nid")) {
                notificationId = extras.getString("nid");
                // Published through the static WelmeTixCore.clickedPushNid, where other code can
                // read it after this service ends.
                WelmeTixCore.clickedPushNid = notificationId;
                Logger.log(OpenUrlService.this, Logger.LogLevel.INFO, "NV-OUS",
                        "NID-Stored-ForEvent = " + notificationId, 2);
            }
            if(extras.containsKey("sid")) {
                sessionId = extras.getString("sid");
            }
            if(extras.containsKey("tag")) {
                tag = extras.getString("tag");
            }
            if(extras.containsKey("rating")) {
                // getInt yields 0 when the value stored under rating is not an int.
                rating = extras.getInt("rating", 0);
            }
            if(extras.containsKey("askReview")) {
                askReview = extras.getString("askReview");
            }
            if(extras.containsKey("ratingApi")) {
                ratingApi = extras.getString("ratingApi");
            }
            // Only a non-empty journeyInfo string is handed to JourneyStore for saving.
            if (extras.containsKey("journeyInfo")) {
                String journeyInfo = extras.getString("journeyInfo");
                if (journeyInfo != null && !journeyInfo.isEmpty()) {
                    JourneyStore journeyManager = new JourneyStore(OpenUrlService.this);
                    journeyManager.saveJourney(journeyInfo);
                }
            }
            // nid and sid are read above, so each stats call carries them. clickType and
            // actionType each send their own request under clicks, and a missing nid or sid is
            // passed as null.
            if (extras.containsKey("clickType")) {
                String clickType = extras.getString("clickType");
                if (clickType != null && !clickType.isEmpty()) {
                    SharedPreferences prefs = new PrefsHelper(OpenUrlService.this).getPreferences();
                    new StatsSender(OpenUrlService.this, prefs, notificationId,
                           sessionId, "clicks", "clickType", clickType).sendStats();
                }
            }
            if (extras.containsKey("actionType")) {
                String actionType = extras.getString("actionType");
                if (actionType != null && !actionType.isEmpty()) {
                    SharedPreferences prefs = new PrefsHelper(OpenUrlService.this).getPreferences();
                    new StatsSender(OpenUrlService.this, prefs, notificationId,
                            sessionId, "clicks", "actionType", actionType).sendStats();
                }
            }

            // These steps run in this fixed order on every click. stopSelf inside handleRatingApi
            // does not end this method, so the stored entry is still removed and the URL action
            // still runs afterwards.
            cancelNotification();

            AppUtils.closeSystemDialogs(OpenUrlService.this);

            handleRatingApi();

            removeStoredNotification();

            handleUrlAction();

        } catch (Exception e) {
            Logger.log(OpenUrlService.this, Logger.LogLevel.ERROR, "NV-OUS",
                    "Error4 = " + e, 0);
            stopSelf();
        }
    }

    /**
     * notificationId is parsed as the int id, so a null or non-numeric nid lands in the catch, and
     * only the GIF cancel below still runs. A tagged notification is cancelled only by the same
     * tag and id, which is why a present tag is passed along.
     */
    private void cancelNotification() {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                if (tag != null && !tag.isEmpty())
                    manager.cancel(tag,Integer.parseInt(notificationId));
                else
                    manager.cancel(Integer.parseInt(notificationId));
            }
        } catch (Exception e) {
            Logger.log(OpenUrlService.this, Logger.LogLevel.ERROR, "NV-OUS",
                    "Error6 = " + e, 0);
        }

        // Cancel the GIF notifications
        try {
            // The shared animation flag is cleared first, then the GIF notification is cancelled
            // with the tag and id that GifPushNotification keeps in its static fields.
            if(GifPushNotification.isAnimationRunning != null) {
                GifPushNotification.isAnimationRunning = false;
            }

            if(GifPushNotification.notificationManager != null) {
                if(GifPushNotification.tag != null && !GifPushNotification.tag.isEmpty()) {
                    GifPushNotification.notificationManager.cancel(GifPushNotification.tag, GifPushNotification.notificationIntId);
                } else {
                    GifPushNotification.notificationManager.cancel(GifPushNotification.notificationIntId);
                }
            }
        } catch (Exception e) {
            Logger.log(OpenUrlService.this, Logger.LogLevel.ERROR, "NV-OUS",
                    "Error7 = " + e, 0);
        }
    }

    private void removeStoredNotification() {

        try {
            StoredListManager listDataMgr = new StoredListManager(this);

            // The entry to drop is keyed by nid, or by sid when no nid came in; with neither,
            // nothing is loaded, saved or reported.
            storedLists = new ArrayList<>();
            String notificationIdToRemove = null;
            if (notificationId != null) {
                notificationIdToRemove = notificationId;
            } else if (sessionId != null) {
                notificationIdToRemove = sessionId;
            }
            if (notificationIdToRemove != null) {
                storedLists = listDataMgr.getPushNotificationLists();
                for (int j = 0; j < storedLists.size(); j++) {
                    PopupConfig storedListDetails = storedLists.get(j);
                    // Only the first entry whose text equals the key is removed, and the break
                    // keeps the index loop from stepping past the element that slides into place
                    // j.
                    if (storedListDetails.text.equals(notificationIdToRemove)) {
                        storedLists.remove(j);
                        break;
                    }
                }
                // The list is saved back even when no entry matched.
                listDataMgr.saveList(storedLists, "PushNotificationLists");
                // The count listener is called on the main thread with the size after removal; for
                // example, 3 stored entries with one match reports 2.
                Handler mainHandler = new Handler(getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (WelmeTixCore.countInterface != null) {
                            WelmeTixCore.countInterface.getCount(storedLists.size());
                        }
                    }
                };
                mainHandler.post(myRunnable);
            }
        } catch (Exception e) {
            Logger.log(OpenUrlService.this, Logger.LogLevel.ERROR, "NV-OUS",
                    "Error8 = " + e, 0);
        }
    }

    /**
     * Runs only for a non-empty url, and target picks the action. An unknown target does nothing,
     * while a null target throws in the switch and is logged.
     */
    private void handleUrlAction() {

        try {
            if(url != null && !url.isEmpty()) {
                switch (target) {

                    case "1" : // open in web
                        actionHandler.openUrl(url);
                        // Only the web case stops the service here; the other cases leave it
                        // running.
                        stopSelf();
                        break;

                    case "2" : // open in ext
                        actionHandler.launchApp(url, true);
                        break;

                    case "3" : // share text

                        actionHandler.shareText(url, true);
                        break;

                    case "4" : // dialer
                        actionHandler.dialNumber(url, true);
                        break;
                }
            }
        } catch (Exception e) {
            Logger.log(OpenUrlService.this, Logger.LogLevel.ERROR, "NV-OUS",
                    "Error9 = " + e, 0);
        }
    }

    private void handleRatingApi() {

        try {
            if(ratingApi != null && !ratingApi.isEmpty()) {

                // The rating is appended as text, so a ratingApi of "X" with rating 4 becomes
                // "X4". askReview "0" sends that URL in the background through RatingFetchTask on
                // the serial executor. Any other value, or none, opens it through
                // CallToActionLauncher and stops the service.
                ratingApi = ratingApi.concat(String.valueOf(rating));

                Logger.log(Logger.LogLevel.INFO, "NV-OUS", "ratingApi = " + ratingApi, 2);

                if (askReview != null && askReview.equals("0")) {
                    RatingFetchTask ratingTask = new RatingFetchTask();
                    ratingTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, ratingApi);

                } else {
                    actionHandler.openUrl(ratingApi);
                    stopSelf();
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-OUS",
                    "Error10 = " + e, 0);
        }
    }
}
