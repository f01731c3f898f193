/*
 * Sends one named analytics event to a remote endpoint as an HTTPS GET on a background task and,
 * when the account accepts it, records when it was last sent. trackEvent starts a TrackEventTask:
 * onPreExecute fills the outer instance's fields (device info, package name, screen name, UTM
 * params and, for "install", install and referral-click times) on the thread that starts the task,
 * and doInBackground reads those fields plus account and user values from prefs, builds the query,
 * fetches and parses the JSON reply. Nothing is sent unless prefs hold a nonzero "bid" and a
 * non-null "bid_e".
 */
package com.welmetix.welmetix.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.device.ApiConstants;
import com.welmetix.welmetix.internal.DeviceInfoProvider;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.UrlFetcher;
import com.welmetix.welmetix.tracking.JourneyStore;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.Constants;
import com.welmetix.welmetix.utils.DateUtils;

import static com.welmetix.welmetix.internal.Logger.LogLevel.DEBUG;
import static com.welmetix.welmetix.internal.Logger.LogLevel.ERROR;
import static com.welmetix.welmetix.internal.Logger.LogLevel.INFO;

public class EventTracker {

    @SuppressLint("StaticFieldLeak")
    private Context context;
    private SharedPreferences prefs;
    private String eventId;
    private int appVersion;
    private double osVersion;
    /**
     * Kept as text and parsed with Integer.parseInt only after a successful reply; non-numeric
     * text throws a NumberFormatException that the outer catch in doInBackground logs as
     * "Event-Error4".
     */
    private String eventScope;
    private JourneyStore journeyProvider;
    /**
     * Both times stay 0 unless the event is "install", and only values above 0 are added to the
     * attributes, so 0 means "not known".
     */
    private long appInstallTime = 0;
    private long referralLinkClickTime = 0;
    private JSONObject deviceInfo;
    private String screenName;
    private String mobileAppId;
    private JSONObject utmParams;

    /**
     * event_id must be non-null because both task phases call equals on it; the JourneyStore
     * created here is queried for active journey IDs each time the event is sent.
     */
    public EventTracker(Context context, SharedPreferences prefs, String event_id, int applicationVersion, double osVersion, String eventScope) {
        this.context = context;
        this.prefs = prefs;
        this.eventId = event_id;
        this.appVersion = applicationVersion;
        this.osVersion = osVersion;
        this.eventScope = eventScope;
        journeyProvider = new JourneyStore(context);
    }

    /**
     * Each call builds a new task, so calling twice sends the event twice and both tasks write the
     * same outer fields.
     */
    @SuppressLint("ObsoleteSdkInt")
    public void trackEvent() {
        // Thread to run background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On API 11 and up the task goes to the shared thread pool so several events can run
            // in parallel instead of waiting in the serial queue that execute() uses there.
            new TrackEventTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new TrackEventTask().execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class TrackEventTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each lookup below has its own try so one failure only leaves its own field unset
            // (null) and the others still run; a failure in create itself is not caught here.
            DeviceInfoProvider nvDetails = DeviceInfoProvider.create(context);

            // Device all info
            try {
                deviceInfo = nvDetails.getDeviceInfo();
            } catch (Exception e) {
                Logger.log(ERROR, "NV-SSAA", "Error5 = " + e, 0);
            }

            try {
                AppUtils nvUtils = AppUtils.getInstance(context);
                mobileAppId = nvUtils.getPackageName();
                // Copied from the static at the moment the task starts, not when the request is
                // built.
                screenName = ApiConstants.screenName;
            } catch (Exception e) {
                Logger.log(ERROR, "NV-SSAA", "Error6 = " + e, 0);
            }

            try {
                utmParams = nvDetails.getUtmParams();

                // Install and referral-click times are fetched only for "install", the only event
                // that later writes them into the attributes.
                if (eventId.equals("install")) {
                    appInstallTime = nvDetails.getAppInstallTime();
                    referralLinkClickTime = nvDetails.getClickTime();
                }
            } catch (Exception e) {
                Logger.log(ERROR, "NV-SSAA", "Error7 = " + e, 0);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // preferences is the "WelmeTix" file and is used only for the periodicity stamp.
            // Everything else is read from prefs.
            SharedPreferences preferences = context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
            // The defaults 0 and null are exactly the values that make the check before the
            // request skip sending entirely.
            int bid = prefs.getInt("bid", 0);
            String bid_e = prefs.getString("bid_e", null);
            String androidId = prefs.getString("ANDROID_ID", "");
            String attributes = prefs.getString("attributes", "");
            String ltv = prefs.getString("ltv", null);
            String userId = prefs.getString("userID", "");
            String clickId = prefs.getString("nv_anal_id", "");
            String language = Locale.getDefault().getDisplayLanguage();
            boolean clickIdCheck = prefs.getBoolean("ClickIdCheck", false);
            String mode = prefs.getString("mode", "");

            // With no click ID yet and the flag unset, polls prefs every 500 ms until something
            // else sets "ClickIdCheck" to true; there is no timeout, and an interrupt is only
            // logged before polling resumes.
            if (clickId.equals("") && !clickIdCheck) {
                while (!clickIdCheck) {
                    clickIdCheck = prefs.getBoolean("ClickIdCheck", false);

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Logger.log(ERROR, "NV-SSAA", "Error1 = " + e, 0);
                    }
                }

                // Read again because the click ID is expected to be stored by the time the flag
                // turns true; it may still be empty.
                clickId = prefs.getString("nv_anal_id", "");
            }

            if (bid != 0 && bid_e != null) {
//                calculate gmOffset
                TimeZone tz = TimeZone.getTimeZone("UTC");
                int utcOffset = tz.getRawOffset();
                tz = TimeZone.getDefault();
                int localOffset = tz.getRawOffset();
                // UTC's raw offset is 0, so this is minus the local raw offset in minutes,
                // ignoring daylight saving: UTC+5:30 gives (0 - 19800000) / 60000 = -330, and
                // UTC-5 gives 300.
                int offset = (utcOffset - localOffset) / (60 * 1000);

                try {
                    // The base query always carries these sixteen parameters, with "device" fixed
                    // at "1"; the ones below are added only in some cases.
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("https")
                            .authority("analytics.engagehub.example")
                            .path("mobile/api/event")
                            .appendQueryParameter("bid", bid + "")
                            .appendQueryParameter("bid_e", bid_e)
                            .appendQueryParameter("event_name", eventId)
                            .appendQueryParameter("deviceID", androidId)
                            .appendQueryParameter("device", "1")
                            .appendQueryParameter("userID", userId)
                            .appendQueryParameter("ltv", ltv)
                            .appendQueryParameter("gmOffset", "" + offset)
                            .appendQueryParameter("clickID", "" + clickId)
                            .appendQueryParameter("language", "" + language)
                            .appendQueryParameter("mode", "" + mode)
                            .appendQueryParameter("app_version", appVersion + "")
                            .appendQueryParameter("os_version", osVersion + "");

                    // sessionID is always present, sent as the empty-string constant when there is
                    // no current session.
                    if (WelmeTixCore.sessionId != null) {
                        builder.appendQueryParameter("sessionID", WelmeTixCore.sessionId);
                    } else {
                        builder.appendQueryParameter("sessionID", Constants.emptyString);
                    }

                    // push is added only when a clicked notification ID is known and non-empty.
                    if (WelmeTixCore.clickedPushNid != null && !WelmeTixCore.clickedPushNid.isEmpty()) {
                        builder.appendQueryParameter("push", WelmeTixCore.clickedPushNid);
                    }

                    // The StringBuilder is sent through String.valueOf, i.e. its current text, and
                    // only when the store returns one.
                    StringBuilder journeyID = journeyProvider.getActiveJourneyIds();

                    if (journeyID != null) {
                        try {
                            builder.appendQueryParameter("journey", String.valueOf(journeyID));
                        } catch (Exception e) {
                            Logger.log(ERROR, "NV-SSAA", "Error2 = " + e, 0);
                        }
                    }

                    // Send utm params
                    if (utmParams != null && utmParams.length() > 0) {
                        // UTM parameters go as one JSON text value and only when the object has at
                        // least one key.
                        builder.appendQueryParameter("utm_params", utmParams.toString());
                    }


                    // send attributes only if event is not install
                    if (!eventId.equals("install")) {
                        // For every event other than "install" the stored attributes string is
                        // sent as is, including when it is empty.
                        builder.appendQueryParameter("attributes", attributes);

                    } else {
                        // if eventId is "install" then
                        JSONObject attributesObject = null;
                        // Stays true unless the stored attributes parse to an object with at least
                        // one key; for example "" or "{}" both end up as a fresh empty object.
                        boolean isCreateNewJson = true;

                        if (attributes != null) {
                            if (!attributes.isEmpty()) {
                                // Stored text that is not a JSON object throws here, outside the
                                // inner try, so the outer catch logs it and the event is not sent.
                                attributesObject = new JSONObject(attributes);

                                try {
                                    int len = attributesObject.length();

                                    if (len > 0) {
                                        isCreateNewJson = false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (isCreateNewJson) {
                            attributesObject = new JSONObject();
                        }
                        // Append app install time in attributes
                        try {
                            // Each time is added only if formatting returns non-empty text, and
                            // each has its own try so a failure with one still lets the other be
                            // added.
                            if (appInstallTime > 0) {
                                String time = DateUtils.formatTimestamp(String.valueOf(appInstallTime));
                                Logger.log(DEBUG, "NV-SSAA", "AppInstallTime = " + time, 2);

                                if (time != null && !time.isEmpty())
                                    attributesObject.put("app_install_time", time);
                            }
                        } catch (Exception e) {
                            Logger.log(ERROR, "NV-SSAA", "Error8 = " + e, 0);
                        }

                        // Append Referral Link Click Time in attributes
                        try {
                            if (referralLinkClickTime > 0) {
                                String referralClickTimeStr = DateUtils.formatTimestamp(String.valueOf(referralLinkClickTime));
                                Logger.log(DEBUG, "NV-SSAA", "ReferralLinkClickTime = " + referralClickTimeStr, 2);

                                if (referralClickTimeStr != null && !referralClickTimeStr.isEmpty())
                                    attributesObject.put("ref_link_click_time", referralClickTimeStr);
                            }
                        } catch (Exception e) {
                            Logger.log(ERROR, "NV-SSAA", "Error9 = " + e, 0);
                        }

                        // For "install" the merged object replaces the stored attributes string in
                        // the request; the stored value in prefs is not changed.
                        builder.appendQueryParameter("attributes", String.valueOf(attributesObject));
                    }

                    // Send device info
                    if (mobileAppId != null && !mobileAppId.isEmpty()) {
                        // These three device fields are optional and left out when onPreExecute
                        // could not fill them.
                        builder.appendQueryParameter("mobile_app_id", mobileAppId);
                    }
                    if (screenName != null && !screenName.isEmpty()) {
                        builder.appendQueryParameter("screen_name", screenName);
                    }

                    if (deviceInfo != null && deviceInfo.length() > 0) {
                        builder.appendQueryParameter("device_info", deviceInfo.toString());
                    }

                    URL url = new URL(builder.build().toString());

                    // The 10000 and 15000 values are the two time limits UrlFetcher takes, in
                    // milliseconds.
                    UrlFetcher urlFetcher = new UrlFetcher(context, url, 10000, 15000);
                    String response = urlFetcher.fetchString();

                    // Authentication and account check by parse the response
                    JSONObject jsonObj = new JSONObject(response);

                    // A reply that is not JSON already threw on the line above and reaches the
                    // outer catch; this inner try only covers reading keys from a parsed reply.
                    try {
                        if (jsonObj.has("Authentication")) {
//                        fetched Authentication key's data
                            String authentication = jsonObj.getString("Authentication");

                            // Success needs Authentication "success" and then an Account value;
                            // the inactive-lifecycle message ends the task early, "success" logs
                            // and may save the periodicity stamp, and any other Account value is
                            // logged as a failed conversion.
                            if (authentication != null && authentication.equals("success")) {
                                if (jsonObj.has("Account")) {
                                    String accountInfoForEventTrack = jsonObj.getString("Account");

                                    if (accountInfoForEventTrack.equals("Life cycle events inactive. Upgrade now.")) {
                                        Logger.log(INFO, "NV-SSAA", "Tracking Error : " + eventId
                                                + " Event could not be track because \"life cycle events inactive\" or your account is not upgraded. \nKindly activate lifecycle event from EngageHub account or upgrade your account if required.", 1);
                                        return null;
                                    }

                                    if (accountInfoForEventTrack.equals("success")) {
                                        Logger.log(INFO, "NV-SSAA", "Tracking Success : Conversion successful for " + eventId, 1);

                                        // calculate event periodicity

                                        if (eventScope != null) {
                                            // Only scopes of 7 or more get a stamp; for example
                                            // "7" stores one and "3" does not.
                                            if (Integer.parseInt(eventScope) >= 7) {
                                                String nv_periodicity4Event = "nv_Periodicity4Event_" + eventId;
                                                Calendar calendar = Calendar.getInstance();
                                                // The stamp uses the device's default locale and
                                                // time zone in the pattern yyyy-MM-dd HH:mm:ss.
                                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                String sysDate = format.format(calendar.getTime());
                                                SharedPreferences.Editor editor = context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE).edit();

                                                // The key is removed and then written again, so
                                                // after both applies it holds the current time under
                                                // "nv_Periodicity4Event_" plus the event name.
                                                if (preferences.contains(nv_periodicity4Event)) {
                                                    editor.remove(nv_periodicity4Event);
                                                    editor.apply();
                                                }

                                                editor.putString(nv_periodicity4Event, sysDate);
                                                editor.apply();
                                            }
                                        }

                                    } else {
                                        Logger.log(ERROR, "NV-SSAA", "Tracking Failed : Conversion failed for " + eventId, 1);
                                    }
                                } else {
                                    Logger.log(ERROR, "NV-SSAA", "Event: Account Key not found.", 0);
                                }
                            } else {
                                Logger.log(ERROR, "NV-SSAA", "Event: Authentication Error ---> " + authentication, 0);
                            }
                        } else {
                            Logger.log(ERROR, "NV-SSAA", "Event: Authentication Key not found.", 0);
                        }
                    } catch (JSONException e) {
                        Logger.log(ERROR, "NV-SSAA", "Error3 = " + e, 0);
                    }
                } catch (Exception e) {
                    // Catches anything not handled above, such as a bad URL, a failed fetch, a
                    // non-JSON reply, malformed stored attributes or a non-numeric scope.
                    Logger.log(ERROR, "NV-SSAA", "Event-Error4 = " + e, 0, new JSONObject());
                }


            }

            // The task's result is always null; outcomes show only in the log and in the
            // "WelmeTix" preferences.
            return null;
        }
    }
}
