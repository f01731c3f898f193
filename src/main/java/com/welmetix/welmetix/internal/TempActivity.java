/*
 * Activity started by a notification tap that forwards the tap to another activity. onCreate
 * clears the badge, reads the extras into fields, sends click stats, and resolves NextActivity,
 * which may be written as "Class,fragment", into an Intent. actionParamsArray then decides which
 * extras go on that Intent: the entry matching the tapped slide or button is picked and its ap
 * marker rewritten. The Intent's extras are saved as JSON in preferences together with a click
 * signal, and the Intent is launched with its parent back stack through a PendingIntent. Last, the
 * notification's stored entry is removed and the notification cancelled.
 */
package com.welmetix.welmetix.internal;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.TaskStackBuilder;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.badge.BadgeUpdater;
import com.welmetix.welmetix.inapp.PopupConfig;
import com.welmetix.welmetix.tracking.JourneyStore;
import com.welmetix.welmetix.network.StatsSender;
import com.welmetix.welmetix.push.GifPushNotification;
import com.welmetix.welmetix.utils.Constants;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempActivity extends Activity {
    Context context;
    JourneyStore journeyManager;
    int callToAction;
    String actionExtra = null;
    /**
     * Fully qualified class name to open; it may carry a fragment after a comma, which
     * splitNextActivityFragment splits off before use.
     */
    String nextActivity = "";
    String tag;
    String fragment;
    String nid = null;
    String sid = null;
    String notificationIdToRemove = null;
    /**
     * JSON array of parameter objects with keys k, d, v and optionally ap; addActionParameter
     * turns each one into an extra.
     */
    String actionParamsArray = "";
    /**
     * An empty string means no button tap was reported; "0" together with an ap of default selects
     * the default parameter.
     */
    String clickType = "";
    /**
     * An empty string means no slide index was reported; otherwise the value must parse as an int.
     */
    String actionType = "";
    JSONArray actionParamsJson;
    String journeyInfo;
    /**
     * Loaded and trimmed in onCreate; the posted count runnable reads its size afterwards.
     */
    ArrayList<PopupConfig> storedLists = new ArrayList<>();

    boolean clickHandled = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = TempActivity.this;
        journeyManager = new JourneyStore(context);

        // Reset the badge count on the main thread.
        Handler mainHandler = new Handler(getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences pref =
                            TempActivity.this.getSharedPreferences(
                                    "WelmeTix", Context.MODE_PRIVATE);
                    SharedPreferences.Editor settings = pref.edit();
                    settings.putInt("badge_count", 0);
                    settings.apply();

                    BadgeUpdater.resetBadgeCount(TempActivity.this);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                            "Error1 = " + e, 0);
                }
            }
        };
        // onCreate already runs on the main thread, so this post only defers the reset of
        // badge_count and the launcher badge until after onCreate returns.
        mainHandler.post(myRunnable);

        try {
            // A failure while saving the journey is logged, and the rest of the tap still
            // proceeds.
            journeyInfo = getIntent().getStringExtra("journeyInfo");
            journeyManager.saveJourney(journeyInfo);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error2 = " + e, 0);
        }

        try {
            nextActivity = getIntent().getStringExtra("NextActivity");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error3 = " + e, 0);
        }

        try {
            // Stored in the static WelmeTixCore.clickedPushNid. nid and sid must both be read
            // before sendClickEvent, which sends them.
            nid = getIntent().getStringExtra("nid");
            WelmeTixCore.clickedPushNid = nid;
            Logger.log(Logger.LogLevel.INFO, "NV-TA",
                    "NID-Stored-ForEvent = " + nid, 2);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error4 = " + e, 0);
        }

        try {
            sid = getIntent().getStringExtra("sid");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error5 = " + e, 0);
        }

        try {
            actionParamsArray = getIntent().getStringExtra("actionParamsArray");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error6 = " + e, 0);
        }

        try {
            tag = getIntent().getStringExtra("tag");
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error7 = " + e, 0);
        }

        try {
            // Defaults to 0 when missing, and is added only alongside parameter entries that have
            // no ap marker.
            callToAction = getIntent().getIntExtra("callToAction", 0);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error8 = " + e, 0);
        }

        try {
            actionExtra = getIntent().getStringExtra("actionExtra");

            // The coupon is copied to the clipboard as soon as actionExtra is read, before the
            // target activity opens.
            copyCouponCode(actionExtra);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error9 = " + e, 0);
        }

        try {
            // The hasExtra guard keeps the empty-string default when the key is absent, which the
            // checks below rely on.
            if(getIntent().hasExtra("clickType")) {
                clickType = getIntent().getStringExtra("clickType");
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error10 = " + e, 0);
        }

        try {
            if(getIntent().hasExtra("actionType")) {
                actionType = getIntent().getStringExtra("actionType");
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error11 = " + e, 0);
        }

        // A click with both values set sends two stats requests, clickType first.
        if (!clickHandled) {
            if (!clickType.equals("")) {
                sendClickEvent("clickType", clickType);
            }
            if (!actionType.equals("")) {
                sendClickEvent("actionType", actionType);
            }
        }

        // split the text after the comma symbol and into a different string.
        this.splitNextActivityFragment();

        // open specified class in the app
        Intent manageActivity = null;

        try {
            // If the class name cannot be resolved, manageActivity stays null and no activity is
            // added to the back stack below.
            manageActivity = new Intent(this, Class.forName(nextActivity));
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error12 = " + e, 2);
        }

        try {

            // Each parameter object follows one of three rules. Entries without ap are always
            // added, along with callToAction. When actionType is set, only the entry whose ap is
            // slide_<actionType> is added, renamed to the next slide. Otherwise, when clickType is
            // set, only the matching action entry is added, renamed to button_<clickType>.
            if (actionParamsArray != null && !actionParamsArray.equals("")) {

                this.actionParamsJson = new JSONArray(this.actionParamsArray);

                for (int i = 0; i < this.actionParamsJson.length(); i++) {
                    JSONObject actionParam = this.actionParamsJson.getJSONObject(i);

                    if (actionParam.has("ap")) {
                        String clicked_value = actionParam.getString("ap");

                        if (!actionType.equals("")) {
                            // Example: actionType "2" matches an entry whose ap is slide_2; that
                            // ap is rewritten to slide_3 before the entry is added, so
                            // parameterIndex ends up as slide_3.
                            int clicked_index = Integer.parseInt(actionType);

                            clicked_value = "slide_"+clicked_index;
                            if (clicked_value.equals(actionParam.getString("ap"))) {
                                int nxtInd = clicked_index + 1;
                                clicked_value = "slide_"+nxtInd;
                                actionParam.put("ap", clicked_value);

                                manageActivity = this.addActionParameter(actionParam, manageActivity);
                            }
                        } else if (!clickType.equals("")) {
                            // clickType "0" paired with an ap of default keeps default; any other
                            // pairing is matched by number below.
                            if (clickType.equals("0") && clicked_value.equals("default")) {
                                actionParam.put("ap", "default");
                                manageActivity = this.addActionParameter(actionParam, manageActivity);
                            } else {
                                // Example: clickType "1" matches ap action1, which is stored as
                                // button_1. A non-numeric clickType throws, and the catch below
                                // ends the whole loop.
                                int clicked_index = Integer.parseInt(clickType);

                                clicked_value = "action"+clicked_index;
                                if (clicked_value.equals(actionParam.getString("ap"))) {
                                    clicked_value = "button_" + clicked_index;
                                    actionParam.put("ap", clicked_value);
                                    manageActivity = this.addActionParameter(actionParam, manageActivity);
                                }
                            }
                        }
                    } else {
                        // Entries without ap carry plain extras, so they are added whatever was
                        // tapped.
                        manageActivity = this.addActionParameter(actionParam, manageActivity);
                        manageActivity.putExtra("callToAction", callToAction);
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error13 = " + e, 0);
        }

        try {
            // fragment is set only when NextActivity contained a comma. The payload is saved
            // before the launch, so it is already stored by the time the target starts.
            if (fragment != null && manageActivity != null) {
                manageActivity.putExtra("fragment", fragment);
            }

            // save the intent values to prefarance
            this.savePayloadToPrefs(manageActivity);

            // create the Taskstackbuilder and pass the activity
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // add the next activity as the backstack of this activity
            if (manageActivity != null) stackBuilder.addNextIntentWithParentStack(manageActivity);

            // get the pending intent and send it.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | Constants.immutableFlag);
            // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take these
            // new extras. Sending it starts the parent activities declared for the target,
            // followed by the target itself.
            if (resultPendingIntent != null)
                resultPendingIntent.send();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error14 = " + e, 0);
        }

        if (nid != null) {
            // The stored entry is keyed by nid, or by sid when no nid arrived.
            notificationIdToRemove = nid;
        } else if (sid != null) {
            notificationIdToRemove = sid;
        }
        if(notificationIdToRemove != null) {

            // remove the notification from list
            StoredListManager listDataMgr = new StoredListManager(this);

            // get the existing notifications list
            storedLists = listDataMgr.getPushNotificationLists();

            if(storedLists != null && storedLists.size() > 0) {
                for (int i = 0; i < storedLists.size(); i++) {
                    try {
                        PopupConfig storedListDetails = storedLists.get(i);

                        // Only the first matching entry is removed, and the break keeps the loop
                        // from stepping past the element that shifts into index i.
                        if (storedListDetails.text.equals(notificationIdToRemove)) {
                            // remove the notification details from the list
                            storedLists.remove(i);
                            break;
                        }
                    }
                    catch(Exception e){
                        // A failure on one entry is logged, and the loop moves on to the next one.
                        Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                                "Error15 = " + e, 0);
                    }

                }
            }

            // save the new updated list.
            listDataMgr.saveList(storedLists,"PushNotificationLists");

            // The list is saved even if nothing matched, and the new size goes to the count
            // listener on the main thread after onCreate returns.
            Handler mainHandler1 = new Handler(getMainLooper());
            Runnable myRunnable1 = new Runnable() {
                @Override
                public void run() {
                    if (WelmeTixCore.countInterface != null) {
                        WelmeTixCore.countInterface.getCount(storedLists.size());
                    }
                }
            };
            mainHandler1.post(myRunnable1);
        }

        // cancel the notification
        if (nid != null) {
            cancelNotification(Integer.parseInt(nid), tag);
        }
    }

    /**
     * Turns one parameter object into an extra on intent and returns that same intent. k is the
     * extra name, d the type code and v the value; for example, {k:"count", d:"1", v:"5"} adds int
     * 5 under count. Any other d adds no value, and a non-empty ap is stored as parameterIndex. A
     * v that fails to parse is logged before parameterIndex is set, so none is stored.
     */
    public Intent addActionParameter(JSONObject actionParam, Intent intent) {
        String k = "";
        String d = "";
        String ap = "";
        try {

            if (actionParam.has("k")) {
                k = actionParam.getString("k");
            }
            if (actionParam.has("d")) {
                d = actionParam.getString("d");
            }
            if (actionParam.has("ap")) {
                ap = actionParam.getString("ap");
            }

            switch (d) {
                case "1": // integer.
                    int intVal = Integer.valueOf(actionParam.getString("v"));
                    intent.putExtra(k, intVal);
                    break;

                case "2": // string.
                    String stringVal = actionParam.getString("v");
                    intent.putExtra(k, stringVal);
                    break;

                case "3": // boolean.
                    // Any v other than true, in any letter case, gives false.
                    boolean booleanVal = Boolean.valueOf(actionParam.getString("v"));
                    intent.putExtra(k, booleanVal);
                    break;
            }
            if (!ap.equals("")) {
                intent.putExtra("parameterIndex", ap);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error16 = " + e, 0);
        }
        return intent;
    }

    /**
     * Reads the coupon under copy, first treating actionExtra as a JSON object and, if that fails,
     * as an array whose first object holds it, e.g. [{"copy":"X"}]. When neither works, or
     * actionExtra is null, nothing is put on the clipboard.
     */
    public void copyCouponCode(String actionExtra) {
        boolean getFromArray = false;
        String coupon_code = null;

        try {
            JSONObject actionObject = new JSONObject(actionExtra);
            coupon_code = actionObject.getString("copy");
        } catch (Exception e1) {
            getFromArray = true;
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error17 = " + e1, 1);
        }

        if (getFromArray) {
            try {
                JSONArray actionArray = new JSONArray(actionExtra);
                JSONObject actionObject = actionArray.getJSONObject(0);
                coupon_code = actionObject.getString("copy");
            } catch (Exception e2) {
                Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                        "Error18 = " + e2, 0);
            }
        }

        if(coupon_code != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            // The clip is plain text labeled label and replaces whatever was on the clipboard.
            ClipData clip = ClipData.newPlainText("label", coupon_code);
            if (clipboard != null) clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Send the click parameters for the cta
     */
    public void sendClickEvent(String paramKey, String paramVal) {
        // Uses the WelmeTix preferences directly and the nid and sid fields, so it must run after
        // onCreate has read them; each call sends one clicks stat with a single key and value.
        SharedPreferences prefs = this.getSharedPreferences(
                "WelmeTix", Context.MODE_PRIVATE);
        new StatsSender(TempActivity.this, prefs, nid, sid, "clicks", paramKey, paramVal).sendStats();
    }

    /**
     * A tagged notification is cancelled only by tag and id together, so tag must match the one
     * the notification was posted with. The GIF notification tracked in GifPushNotification's
     * static fields is stopped and cancelled too, whatever iD is given.
     */
    public void cancelNotification(int iD, String tag) {
        try {
            // get the notification manager instance
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // check manager
            if (manager != null) {
                if (tag != null && !tag.isEmpty())
                    manager.cancel(tag, iD);
                else
                    manager.cancel(iD);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error22 = " + e, 0);
        }
        // Cancel the GIF notification
        try {
            GifPushNotification.isAnimationRunning = false;

            if (GifPushNotification.notificationManager != null) {
                if (GifPushNotification.tag != null && !GifPushNotification.tag.isEmpty())
                    GifPushNotification.notificationManager.cancel(GifPushNotification.tag, GifPushNotification.notificationIntId);
                else
                    GifPushNotification.notificationManager.cancel(GifPushNotification.notificationIntId);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-TA",
                    "Error23 = " + e, 0);

        }
    }

    // save the payload details to the preferance object.
    public void savePayloadToPrefs(Intent intent) {
        try {
            // A null intent, as when NextActivity did not resolve, throws here and leaves the
            // stored click data unchanged.
            Bundle bundle = intent.getExtras();

            JSONObject extrasJson = new JSONObject();
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                try {
                    // From KitKat on, JSONObject.wrap converts arrays, collections and maps into
                    // JSON values; extras that still cannot be stored are skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        extrasJson.put(key, JSONObject.wrap(bundle.get(key)));
                    } else {
                        extrasJson.put(key, bundle.get(key));
                    }
                } catch (JSONException e) {
                    // skip values that cannot be stored as JSON
                }
            }
            // parameterIndex is moved out of Parameters to the top level, and optString gives an
            // empty string when no entry set it. Example result: {Parameters:{...},
            // ViewControllerToLoad:"com.app.Main", parameterIndex:"button_1"}.
            String parameterIndex = extrasJson.optString("parameterIndex");
            extrasJson.remove("parameterIndex");

            JSONObject mainDataObject = new JSONObject();

            mainDataObject.put("Parameters", extrasJson);
            mainDataObject.put("ViewControllerToLoad", nextActivity);
            mainDataObject.put("parameterIndex", parameterIndex);

            // save the json string to prefs
            PrefsHelper prefs = new PrefsHelper(context);
            prefs.putString(Constants.clickData, mainDataObject.toString());
            prefs.putBoolean(Constants.clickSignal, true);
        } catch (Exception e) {
            // nothing is saved when the payload cannot be read
        }
    }

    // split the next activity field by "," to get the fragment name.
    private void splitNextActivityFragment() {
        // Only the first comma splits, e.g. "com.app.Main,Home" gives nextActivity "com.app.Main"
        // and fragment "Home"; without a comma, fragment stays null.
        if (nextActivity != null && nextActivity.contains(",")) {
            int index = nextActivity.indexOf(",");
            fragment = nextActivity.substring(index + 1, nextActivity.length());
            nextActivity = nextActivity.substring(0, index);
        }
    }
}
