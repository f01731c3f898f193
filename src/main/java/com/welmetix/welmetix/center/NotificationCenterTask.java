/*
 * Produces the notification center list as a JSON array and hands it to
 * WelmeTixCore.deliverNotificationData. execute reads the stored ids from the private "WelmeTix"
 * preferences. It then either starts a network request, when the hitNotificationsApi flag is true,
 * or reuses the in-memory WelmeTixCore.notificationLists. Both routes end in buildNotificationList
 * or in a one-element "No Notification" array. The request's listener is parked in the static
 * callback field; when its showNotifications gets a non-empty list, the JSON is built from
 * WelmeTixCore.notificationLists, not from that list. After loading, execute empties the stored
 * push list and records the reset time.
 */
package com.welmetix.welmetix.center;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.inapp.PopupConfig;
import com.welmetix.welmetix.interfaces.NotificationCenterInterface;
import com.welmetix.welmetix.internal.DetailsSerializer;
import com.welmetix.welmetix.internal.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles the processing of notifications for the notification center (NC).
 * Loads the notification list from the Api or from memory, builds it into JSON
 * and hands it to WelmeTixCore.
 */
public class NotificationCenterTask {
    /**
     * Single static slot for the pending request's listener, shared by every instance of this
     * class; each fetchFromApi call overwrites whatever listener was stored before.
     */
    public static NotificationCenterInterface callback;

    /**
     * Stays empty here; execute passes it to saveReadState, which stores an empty list whatever it
     * receives.
     */
    private ArrayList<PopupConfig> notifications = new ArrayList<>();
    /**
     * Both are set by loadPreferences; the editor is used only to clear the hitNotificationsApi
     * flag.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Context context;
    /**
     * Must be non-null before execute, which reads an extra from it; a null intent makes execute
     * log Error1 and load nothing.
     */
    private Intent intent;

    // fetched from preferences objects
    private int bid;
    /**
     * These ids must be loaded before fetchFromApi reads them; loadPreferences sets them all
     * before it can reach fetchNotifications.
     */
    private String bidE;
    private String gcmRegistrationId;
    private String androidId;
    private String userId;

    // model.
    private JSONArray resultArray = new JSONArray();

    /**
     * Set in execute from WelmeTixCore.getInstance; the other methods go through WelmeTixCore's
     * static members instead.
     */
    private WelmeTixCore welmeTix;

    /**
     * Constructor used to initialize the local variables to process the
     * notifications.
     *
     * @param context
     * @param intent
     */
    public NotificationCenterTask(Context context, Intent intent) {
        // The no-argument constructor leaves both of these null, so execute only works on an
        // instance built here.
        this.context = context;
        this.intent = intent;
    }

    // default constructor.
    public NotificationCenterTask(){}

    // end constructor
    // ------------------------------------------------


    /**
     * Clears the stored push notification list and saves the time of the reset.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveReadState(ArrayList<PopupConfig> detailsArrayList) {
        // The argument is replaced by a fresh empty list, so "PushNotificationLists" is always
        // reset to an empty serialized list, whatever the caller passed.
        detailsArrayList = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        // The pattern uses the 24-hour HH field, and Calendar.getInstance gives the device's
        // default time zone, so the stored reset time is local wall-clock text with second
        // precision.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(c.getTime());
        SharedPreferences.Editor editor = context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE).edit();
        try {
            // If serialize throws, neither key is written, and the apply below then commits an
            // edit with no changes.
            editor.putString("PushNotificationLists", DetailsSerializer.serialize(detailsArrayList));
            editor.putString("nv_ReadPushResetTime", formattedDate);
        } catch (Exception e) { Logger.log(Logger.LogLevel.ERROR, "NV-NLC", "Error2 = " + e,0); }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // readers in this process see the reset immediately.
        editor.apply();
    }

    /**
     * Loads shared preferences for the application to use.
     */
    private void loadPreferences() {
        // Everything is read from the private "WelmeTix" file. A missing bid gives 0, a
        // missing bid_e gives null, and the others fall back to "".
        preferences = context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
        editor = preferences.edit();
        bid = preferences.getInt("bid", 0);
        bidE = preferences.getString("bid_e", null);
        gcmRegistrationId = preferences.getString("GCM_Registration_ID", "");
        androidId = preferences.getString("ANDROID_ID", "");
        userId = preferences.getString("userID", "");
        // The flag defaults to true, so the first run hits the api. Later runs reuse
        // WelmeTixCore.notificationLists until something sets the flag back to true.
        boolean hitNotificationsApi = preferences.getBoolean("hitNotificationsApi", true);
        if (hitNotificationsApi) {
            fetchNotifications();
            // The flag is cleared as soon as the request is started, not when data arrives, so
            // later runs use the in-memory list even if this request yields nothing.
            editor.putBoolean("hitNotificationsApi", false);
            editor.apply();
        } else {
            // A null list and an empty list both lead to the "No Notification" reply.
            ArrayList lists = WelmeTixCore.notificationLists;
            if (lists != null && !lists.isEmpty()) {
                buildNotificationList();
            } else {
                // The reply is then a one-element array holding a plain string, rather than
                // notification objects.
                resultArray.put("No Notification");
                WelmeTixCore.deliverNotificationData(resultArray);
            }
        }
    }

    /**
     * Fetches notifications from the notification center api and builds the list
     * once they arrive.
     */
    private void fetchNotifications() {
        // The anonymous listener holds this task, so resultArray and the build step belong to this
        // instance when the reply is handled.
        fetchFromApi(new NotificationCenterInterface() {
            @Override
            public void showNotifications(ArrayList<NotificationsListDetails> detailsArrayList) {
                // The delivered list is only checked for emptiness. buildNotificationList reads
                // WelmeTixCore.notificationLists, so that list must already hold the fetched
                // entries when this runs.
                if (detailsArrayList != null && !detailsArrayList.isEmpty()) {
                    buildNotificationList();
                } else {
                    resultArray.put("No Notification");
                    WelmeTixCore.deliverNotificationData(resultArray);
                }
            }
        });
    }

    /**
     * Stores the callback and starts the notification center api request.
     *
     * @param getCenterDataInterface
     */
    private void fetchFromApi(NotificationCenterInterface getCenterDataInterface) {
        // The listener is stored before the request object is created, so it is already in place
        // when activate runs.
        callback = getCenterDataInterface;
        // Uses the application context from WelmeTixCore rather than this.context, together with
        // the ids that loadPreferences read.
        new com.welmetix.welmetix.network.NotificationCenter(WelmeTixCore.getAppContext(), bid, bidE, gcmRegistrationId, androidId, userId).activate();
    }

    /**
     * Builds a JSON array from the stored notification list and hands it over.
     */
    private void buildNotificationList() {
        // Holds one object per notification, in list order, except type 11; an exception that
        // escapes the inner catches ends the loop, and the objects built so far are still
        // delivered.
        JSONArray notificationArray = new JSONArray();
        // Reassigned to a new object for each item at the start of the inner try, so parameters
        // never carry over from the previous notification.
        JSONObject finalData = null;
        try {
            for (int i = 0; i < WelmeTixCore.notificationLists.size(); i++) {
                // A null type throws on the equals below and is caught by the outermost catch
                // (Error6), which ends the loop.
                String type = WelmeTixCore.notificationLists.get(i).type;

                // type 11 notifications are left out of the list.
                if(type.equals("11")){
                    continue;
                }

                try {
                    finalData = new JSONObject();

                    // If actionParams is null, length() throws, the catch logs Error3, and
                    // finalData stays the empty object just created, so the item gets
                    // "parameters": {}.
                    JSONArray jsonArray = WelmeTixCore.notificationLists.get(i).actionParams;
                    // Groups entries by their "ap" value, or "default" when it is absent. Example:
                    // [{ap:g1,k:a,v:1},{k:b,v:2},{ap:g1,k:c,v:3}] gives
                    // {"g1":{"a":"1","c":"3"},"default":{"b":"2"}}. At j=0 the inner loop collects
                    // both g1 entries, at j=1 it builds "default", and at j=2 g1 is already
                    // present, so that entry is skipped.
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject groupObject = new JSONObject();
                        JSONObject actionParam = jsonArray.getJSONObject(j);
                        String groupName = "default";
                        if (actionParam.has("ap")) {
                            groupName = actionParam.getString("ap");
                        }
                        if (!finalData.has(groupName)) {
                            for (int k = 0; k < jsonArray.length(); k++) {
                                JSONObject otherActionParam = jsonArray.getJSONObject(k);
                                String otherGroupName = "default";
                                if (otherActionParam.has("ap")) {
                                    otherGroupName = otherActionParam.getString("ap");
                                }
                                if (groupName.equals(otherGroupName)) {
                                    String key= "";
                                    if (otherActionParam.has("k")) {
                                        key = otherActionParam.getString("k");
                                    }
                                    String value = "";
                                    if (otherActionParam.has("v")) {
                                        value = otherActionParam.getString("v");
                                    }
                                    // Entries with a missing or empty k or v are dropped, but
                                    // their group key is still added, possibly holding an empty
                                    // object.
                                    if(!key.equals("") && !value.equals("")){
                                        groupObject.put(key, value);
                                    }
                                }
                            }
                            finalData.put(groupName, groupObject);
                        }
                    }
                } catch (Exception e) { Logger.log(Logger.LogLevel.ERROR, "NV-NLC", "Error3 = " + e,0); }
                // Built even when the parameter step failed; an exception partway through leaves
                // this object partly filled, and it is still appended below.
                JSONObject jsonResult = new JSONObject();
                try {
                    // JSONObject.put with a null value removes the key, so null fields are left
                    // out of the object rather than written as JSON null.
                    jsonResult.put("title", WelmeTixCore.notificationLists.get(i).title);
                    jsonResult.put("message", WelmeTixCore.notificationLists.get(i).message);
                    jsonResult.put("summary", WelmeTixCore.notificationLists.get(i).summary);
                    jsonResult.put("type", type);
                    jsonResult.put("icon", WelmeTixCore.notificationLists.get(i).icon);
                    jsonResult.put("target", WelmeTixCore.notificationLists.get(i).target);
                    jsonResult.put("url", WelmeTixCore.notificationLists.get(i).url);
                    jsonResult.put("btnTitleOne", WelmeTixCore.notificationLists.get(i).btnTitleOne);
                    jsonResult.put("btnUrlOne", WelmeTixCore.notificationLists.get(i).btnUrlOne);
                    jsonResult.put("btnTargetOne", WelmeTixCore.notificationLists.get(i).btnTargetOne);
                    jsonResult.put("btnResourceOne", WelmeTixCore.notificationLists.get(i).btnResourceOne);
                    jsonResult.put("btnTitleTwo", WelmeTixCore.notificationLists.get(i).btnTitleTwo);
                    jsonResult.put("btnUrlTwo", WelmeTixCore.notificationLists.get(i).btnUrlTwo);
                    jsonResult.put("btnTargetTwo", WelmeTixCore.notificationLists.get(i).btnTargetTwo);
                    jsonResult.put("btnResourceTwo", WelmeTixCore.notificationLists.get(i).btnResourceTwo);
                    jsonResult.put("time", WelmeTixCore.notificationLists.get(i).time);
                    jsonResult.put("send_time", WelmeTixCore.notificationLists.get(i).sendTime);
                    jsonResult.put("notificationID", WelmeTixCore.notificationLists.get(i).notificationId);
                    jsonResult.put("richImageUrl", WelmeTixCore.notificationLists.get(i).bigUrl);
                    if (finalData != null) {
                        jsonResult.put("parameters", finalData);
                    }
                    jsonResult.put("tag", WelmeTixCore.notificationLists.get(i).tag);

                    ArrayList<String> crousel_image_urls = null;
                    ArrayList<String> crousel_image_targets = null;
                    ArrayList<String> crousel_image_target_vals = null;
                    try {
                        // ADD carousel, picture-slider, gif details.
                        if (type.equals("6")) {
                            crousel_image_urls = WelmeTixCore.notificationLists.get(i).carouselImageUrls;
                            crousel_image_targets = WelmeTixCore.notificationLists.get(i).carouselTargets;
                            crousel_image_target_vals = WelmeTixCore.notificationLists.get(i).carouselTargetValues;

                        } else if (type.equals("5")) {
                            crousel_image_urls = WelmeTixCore.notificationLists.get(i).gifUrls;

                        } else if (type.equals("3")) {
                            crousel_image_urls = WelmeTixCore.notificationLists.get(i).sliderImageUrls;
                            crousel_image_targets = WelmeTixCore.notificationLists.get(i).sliderTargets;
                            crousel_image_target_vals = WelmeTixCore.notificationLists.get(i).sliderTargetValues;
                        }

                        if(crousel_image_urls !=null) {
                            JSONArray nv_finalCrouselArray = new JSONArray();
                            // Targets and values are read at the URL's index b; if either list is
                            // shorter, get throws, the catch logs Error4 and no "crousel" key is
                            // added, while the fields already put remain.
                            for (int b = 0; b < crousel_image_urls.size(); b++) {
                                JSONObject nv_crousalJsonObj = new JSONObject();
                                // 1. url
                                String crouselImgUrl = crousel_image_urls.get(b)
                                        .toString();
                                nv_crousalJsonObj.put("image_url",
                                        crouselImgUrl);

                                if(crousel_image_targets!=null){
                                    String crouselTarget = crousel_image_targets.get(b)
                                            .toString();
                                    nv_crousalJsonObj.put("image_target",
                                            crouselTarget);
                                }

                                if(crousel_image_target_vals!=null){
                                    String crouselTargetVal = crousel_image_target_vals.get(b)
                                            .toString();
                                    nv_crousalJsonObj.put("image_target_val",
                                            crouselTargetVal);
                                }

                                nv_finalCrouselArray.put(nv_crousalJsonObj);
                            }
                            jsonResult.put("crousel", nv_finalCrouselArray);
                        }


                    } catch (Exception e) {Logger.log(Logger.LogLevel.ERROR, "NV-NLC", "Error4 = " + e,0);
                    }
                } catch (JSONException e) { Logger.log(Logger.LogLevel.ERROR, "NV-NLC", "Error5 = " + e,0); }
                // Appended whatever happened in the catches above, so a partly built object still
                // appears in the output.
                notificationArray.put(jsonResult);
            }
        } catch (Exception e) { Logger.log(Logger.LogLevel.ERROR, "NV-NLC", "Error6 = " + e,1); }
        // Delivered even after an outer exception, holding whatever objects were added before it.
        WelmeTixCore.deliverNotificationData(notificationArray);
    }

    /**
     * Executes the processor task.
     */
    public void execute() {
        // This call sits outside the try, so a failure in it is not caught here.
        welmeTix = WelmeTixCore.getInstance(context);
        try {
            // A null intent throws here, so loadPreferences and saveReadState are both skipped and
            // only Error1 is logged.
            int dismiss = intent.getIntExtra("dismiss", 0);

            // FETCHING DATA FOR API END POINT
            loadPreferences();
            // Runs after loadPreferences returns, whichever path it took; an exception thrown
            // inside loadPreferences skips this reset.
            saveReadState(notifications);

        } catch (Exception e) { Logger.log(Logger.LogLevel.ERROR, "NV-NLC", "Error1 = " + e,0); }
    }

}
