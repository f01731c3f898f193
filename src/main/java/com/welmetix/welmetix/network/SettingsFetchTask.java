/*
 * Fetches per-device settings from a remote endpoint in the background and applies each section of
 * the JSON reply on the main thread. onPreExecute copies identifiers from the preferences into
 * fields and adds a time-zone offset and an optional location. doInBackground builds the request
 * URL only when the required values are present, and returns null when it stops early or when the
 * fetch fails. onPostExecute passes the "banner", "push", "events", "bot" and "logs" sections to
 * their handlers. Those handlers write files, preferences or static flags read elsewhere. The
 * static prefs and senderId are overwritten by each new task, so every reader sees the values from
 * the latest one.
 */
package com.welmetix.welmetix.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.welmetix.welmetix.WelmeTixApi;
import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.bot.BotInfo;
import com.welmetix.welmetix.geofence.LocationFetcher;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.UrlFetcher;
import com.welmetix.welmetix.utils.AppUtils;

import java.net.URL;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result type is the parsed reply. A null result means nothing was fetched, and onPostExecute
 * then changes nothing.
 */
public class SettingsFetchTask extends AsyncTask<Void, Void, JSONObject> {

    /**
     * The task keeps the given context for its whole lifetime and also passes it to TokenRegistrar
     * and WelmeTixApi.
     */
    @SuppressLint("StaticFieldLeak")
    private Context context;
    /**
     * Set by the constructor and read by onPreExecute and handlePush. Because it is static, a
     * later task replaces it for every instance.
     */
    public static SharedPreferences prefs;
    /**
     * Read from the "bid" preference, where 0 means missing and stops the fetch. It is also part
     * of the banner and geofence file names, so those files are kept per value.
     */
    private int bid;
    private String bidE, deviceId, gaId, userId, device, clickId, mode;
    /**
     * Stays "0" unless push_details has an "android" key. Only the value "1" leads to token
     * registration, and whatever value it holds is stored as "nvPushActive".
     */
    public String androidFlag = "0";
    /**
     * Filled from push_details "android_gcm_id". If that key is absent, the value from an earlier
     * task stays in place.
     */
    public static String senderId;
    private int gmOffset;
    /**
     * Boxed so that null can mean no location. In that case the lat and long query parameters are
     * left out.
     */
    private Double latitude,longitude;
    /**
     * File helper used to delete and rewrite the banner and geofence files.
     */
    private AppUtils storage;

    /**
     * The preferences passed here become the static prefs used by the whole lifecycle. They must
     * hold the keys read in onPreExecute for a fetch to happen.
     */
    public SettingsFetchTask(Context context, SharedPreferences preferences) {
        this.context = context;
        prefs = preferences;
        storage = AppUtils.getInstance(context);
    }

    /**
     * Deletes the old banner file first, so stored banners are cleared even when the new section
     * is malformed or not authenticated. Only a "success" reply writes the "notifications" array
     * back. For example, bid 42 uses the file "nv_notifications_42.txt".
     */
    private void handleBanner(String inappString) {
        String nv_bannerFileName = "nv_notifications_" + bid + ".txt";
        try {
            // A failed delete is only logged, and the parse and write below still run.
            storage.deleteFile(nv_bannerFileName);
        } catch (Exception ignored) {
            Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error9 = " + ignored, 0);
        }
        try {
            JSONObject banners = new JSONObject(inappString);
            if (banners.has("data")) {
                JSONObject banner_data = banners.getJSONObject("data");
                if (banner_data.has("Authentication")) {
                    String authenticate = banner_data.getString("Authentication");
                    if (authenticate != null && authenticate.equals("success")) {
                        // getJSONArray throws if "notifications" is missing. The outer catch then
                        // logs it, and the banner file stays deleted.
                        JSONArray banner_array = banner_data.getJSONArray("notifications");
                        storage.writeFile(nv_bannerFileName, banner_array.toString());
                    } else {
                        Logger.log(Logger.LogLevel.INFO, "NV-SIAA", "Found " + "Authentication = " + authenticate + " for InApp Banner.", 2);
                    }
                } else {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Authentication not found for InApp Banner.", 2);
                }
            } else {
                Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Found Banner does not have data key.", 2);
            }
        } catch (Exception ignored) {
            Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error10 = " + ignored, 0);
        }
    }

    /**
     * Runs only when "Authentication" is "success". It stores the sender id and the android flag,
     * registers a token when the flag is "1", and then saves geofences.
     */
    private void handlePush(String gcmString) {
        try {
            // The caller passes the "push" string without checking it, so the null and empty case
            // is handled here.
            if (gcmString == null || gcmString.isEmpty()) {
                Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Found Push Settings info NULL.", 2);
            } else {
                JSONObject info = new JSONObject(gcmString);
                if (info.has("data")) {
                    JSONObject gcmObj = info.getJSONObject("data");
                    if (gcmObj.has("Authentication")) {
                        String authenticate = gcmObj.getString("Authentication");
                        if (authenticate != null && authenticate.equals("success")) {
                            // A missing "push_details" throws before the inner try, so it reaches
                            // the outermost catch and nothing below runs.
                            JSONObject push_details = gcmObj.getJSONObject("push_details");
                            try {
                                if (push_details.has("android_gcm_id")) {
                                    senderId = push_details.getString("android_gcm_id");
                                } else {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "senderID key not found", 2);
                                }
                                if (push_details.has("android")) {
                                    androidFlag = push_details.getString("android");
                                } else {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "android key not found", 2);
                                }
                                Logger.log(Logger.LogLevel.INFO, "NV-SIAA", "GotSenderID NV !!!!", 1);
                                // The same editor is reused below for the sender-id change, so
                                // both apply calls commit through it.
                                SharedPreferences.Editor editor = prefs.edit();
                                try {
                                    editor.putString("nvPushActive", androidFlag);
                                    editor.apply();
                                } catch (Exception ignored) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error11 = " + ignored, 0);
                                }
                                try {
                                    // When the sender id differs from the stored one,
                                    // "SendToServer" is reset to false and the new id is saved
                                    // before registering. The stored default is the string "null",
                                    // so on a first run any real id counts as changed.
                                    if (androidFlag.equals("1")) {
                                        String senderIDPref = prefs.getString("senderID", "null");
                                        if (!senderIDPref.equals(senderId)) {
                                            editor.putBoolean("SendToServer", false);
                                            editor.putString("senderID", SettingsFetchTask.senderId);
                                            editor.apply();
                                        }
                                        // Registration runs on every pass where the flag is "1",
                                        // whether or not the id changed.
                                        new TokenRegistrar(context, prefs).register(false);
                                    } else {
                                        Logger.log(Logger.LogLevel.INFO, "NV-SIAA", "Found android = " + androidFlag + " in PUSH SETTINGS.", 2);
                                    }
                                    // Geofences are saved for any flag value. They are skipped
                                    // only if an earlier step in this try throws.
                                    saveGeofences(push_details);
                                } catch (Exception ignored) {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error12 = " + ignored, 0);
                                }
                            } catch (Exception ignored) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error12 = " + ignored, 0);
                            }
                        } else {
                            Logger.log(Logger.LogLevel.INFO, "NV-SIAA", "Found " + "Authentication = " + authenticate + " for Push Settings.", 2);
                        }
                    } else {
                        Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Authentication not found for Push Settings.", 2);
                    }
                } else {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Found Push Settings does not have data key.", 2);
                }
            }
        } catch (Exception ignored) {
            Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error13 = " + ignored, 0);
        }
    }

    /**
     * Deletes nv_geofence_<bid>.txt and writes the "geofence" array only when it has entries.
     * fetchGeofence runs only after that write reports success. If "geofence" is missing,
     * getJSONArray throws, the error is logged, and the file stays deleted.
     */
    private void saveGeofences(JSONObject push_details) {
        String nv_geoFileName = "nv_geofence_" + bid + ".txt";
        try {
            storage.deleteFile(nv_geoFileName);
        } catch (Exception ignored) {
            Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error14 = " + ignored, 0);
        }
        try {
            JSONArray geofence = push_details.getJSONArray("geofence");
            Logger.log(Logger.LogLevel.INFO, "NV-SIAA", "Geo data count = " + geofence.length(), 0);
            // An empty array leaves no geofence file and does not call fetchGeofence.
            if (geofence.length() > 0) {
                boolean isFileWritten = storage.writeFile(nv_geoFileName, geofence.toString());
                if (isFileWritten) {
                    WelmeTixApi.getInstance(context).fetchGeofence();
                }
            } else {
                Logger.log(Logger.LogLevel.INFO, "NV-SIAA", "Geofence data not found..!", 2);
            }
        } catch (Exception ignored) {
            Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error15 = " + ignored, 1);
        }
    }

    /**
     * Turns analytics on only when the section is authenticated and "status" is "1".
     */
    private void handleEvents(String eventString) {
        try {
            JSONObject eventObject = new JSONObject(eventString);
            if (eventObject.has("data")) {
                JSONObject data = eventObject.getJSONObject("data");
                if (data.has("Authentication")) {
                    String authenticate = data.getString("Authentication");
                    if (authenticate != null && authenticate.equals("success")) {
                        if (data.has("status")) {
                            String status = data.getString("status");
                            if (status != null && status.equals("1")) {
                                // This only ever sets the flag to true. Any other status, or any
                                // failure, leaves the flag as it was.
                                WelmeTixCore.analyticsEnabled = true;
                            } else {
                                Logger.log(Logger.LogLevel.INFO, "NV-SIAA", "Found " + "Status = " + status + " for Events.", 2);
                            }
                        } else {
                            Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Status not found..!", 2);
                        }
                    } else {
                        Logger.log(Logger.LogLevel.INFO, "NV-SIAA", "Found " + "Authentication = " + authenticate + " for Events.", 2);
                    }
                } else {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Authentication not found for Events.", 2);
                }
            } else {
                Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Found Events does not have data key.", 2);
            }
        } catch (Exception ignored) {
            Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error16 = " + ignored, 0);
        }
    }

    /**
     * This builds one BotInfo from the bot settings and appends it to
     * WelmeTixCore.chatBots.
     */
    private void handleBot(String botString) {
        // A JSONException inside the authenticated branch is caught by the inner handler. A
        // failure to parse the section itself reaches the outer catch. Either way, no BotInfo is
        // added.
        try {
            JSONObject bot = new JSONObject(botString);
            if (bot.has("data")) {
                JSONObject data = bot.getJSONObject("data");
                if (data.has("Authentication")) {
                    String authenticate = data.getString("Authentication");
                    if (authenticate != null && authenticate.equals("success")) {
                        try {
                            JSONObject botSettings = data.getJSONObject("settings");
                            if (botSettings != null) {
                                // getString throws if "chat_app_id" is missing, so no bot is added
                                // without a story id.
                                String storyID = botSettings.getString("chat_app_id");
                                Log.e("NV-SIAA", "storyID = " + storyID);
                                JSONObject botWidgetSettings;
                                // "chat_window" holds JSON encoded as a string, so it is parsed a
                                // second time below.
                                String widgetSettings = botSettings.getString("chat_window");
                                if (widgetSettings != null && !widgetSettings.isEmpty()) {
                                    botWidgetSettings = new JSONObject(widgetSettings);
                                    BotInfo details = new BotInfo();
                                    // Each of the four widget keys is optional. An absent key
                                    // leaves that BotInfo field at its default.
                                    if (botWidgetSettings.has("head_text_color")) {
                                        Log.e("NV-SIAA", "Head_text_color = " + botWidgetSettings.getString("head_text_color"));
                                        details.textColor = botWidgetSettings.getString("head_text_color");
                                    }
                                    if (botWidgetSettings.has("head_bgcolor")) {
                                        Log.e("NV-SIAA", "Head_bg_color = " + botWidgetSettings.getString("head_bgcolor"));
                                        details.headerColor = botWidgetSettings.getString("head_bgcolor");
                                    }
                                    if (botWidgetSettings.has("bot_name")) {
                                        Log.e("NV-SIAA", "bot_name = " + botWidgetSettings.getString("bot_name"));
                                        details.botName = botWidgetSettings.getString("bot_name");
                                    }
                                    if (botWidgetSettings.has("bot_icon")) {
                                        Log.e("NV-SIAA", "bot_icon = " + botWidgetSettings.getString("bot_icon"));
                                        details.iconUrl = botWidgetSettings.getString("bot_icon");
                                    }
                                    details.storyId = storyID;
                                    // Each successful run adds another entry, and nothing here
                                    // clears chatBots.
                                    WelmeTixCore.chatBots.add(details);
                                } else {
                                    Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Bot widget-settings not found..", 0);
                                }
                            } else {
                                Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Bot settings not found..", 0);
                            }
                        } catch (JSONException e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error2: " + e, 1);
                        }
                    } else {
                        Logger.log(Logger.LogLevel.INFO, "NV-SIAA", "Found " + "Authentication = " + authenticate + " for Bot.", 2);
                    }
                } else {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Authentication not found for Bot.", 2);
                }
            } else {
                Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Found Bot does not have data key.", 2);
            }
        } catch (Exception ignored) {
            Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error17 = " + ignored, 0);
        }
    }

    /**
     * Unlike the other sections, this one reads a top-level integer "status" with no "data" or
     * "Authentication" check. It stores the value as a string under "IsStopServerLogs". For
     * example, {"status":0} stores "0".
     */
    private void handleLogs(String logString) {
        try {
            JSONObject logs = new JSONObject(logString);
            if (logs.has("status")) {
                String status = String.valueOf(logs.getInt("status"));
                if (!status.isEmpty()) {
                    // This writes to the "WelmeTix" preferences file by name, not to the
                    // prefs given to the constructor. The local variable hides the static field.
                    SharedPreferences prefs = context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    if (prefs.contains("IsStopServerLogs")) {
                        prefsEditor.remove("IsStopServerLogs");
                    }
                    prefsEditor.putString("IsStopServerLogs", status);
                    prefsEditor.apply();
                } else {
                    Logger.log(Logger.LogLevel.INFO, "NV-SIAA", "Found " + "Status = " + status + " for ServerLogs.", 2);
                }
            } else {
                Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Found, Logs does not have data key.", 2);
            }
        } catch (Exception ignored) {
            Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error18 = " + ignored, 0);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // These preference values are what doInBackground checks. The defaults are 0 for bid, null
        // for bid_e and empty strings for the rest.
        bid = prefs.getInt("bid", 0);
        bidE = prefs.getString("bid_e", null);
        deviceId = prefs.getString("ANDROID_ID", "");
        gaId = prefs.getString("G_A_ID", "");
        userId = prefs.getString("userID", "");
        // The device type is fixed at "1" for every request.
        device = "1";
        clickId = prefs.getString("nv_anal_id", "");
        mode = prefs.getString("mode", "");
        // Raw offsets ignore daylight saving. For example, a zone at UTC+5:30 gives (0 − 19800000)
        // / 60000 = −330.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        int utcOffset = tz.getRawOffset();
        tz = TimeZone.getDefault();
        int localOffset = tz.getRawOffset();
        // Difference between UTC and the local zone, in minutes
        gmOffset = (utcOffset - localOffset) / (60 * 1000);
        LocationFetcher nvLocationServices = new LocationFetcher(context);
        // The location is read only when permission is granted. getLocation is called again for
        // each coordinate.
        if (nvLocationServices.checkLocationPermission() && nvLocationServices.getLocation() != null) {
            latitude = nvLocationServices.getLocation().getLatitude();
            longitude = nvLocationServices.getLocation().getLongitude();
        }
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        Uri.Builder builder;
        URL url;
        JSONObject jsonObject = null;
        try {
            // Only bid, bid_e, deviceId and mode are required, and a missing one returns null
            // before any network call. gaId, userId and clickId are sent even when they are empty.
            if (bid == 0) {
                return jsonObject;
            }
            if (bidE == null) {
                return jsonObject;
            }
            if (deviceId.isEmpty()) {
                return jsonObject;
            }
            if (device == null) {
                return jsonObject;
            }
            if (mode.isEmpty()) {
                return jsonObject;
            }
            builder = new Uri.Builder();
            // Uri.Builder encodes each query value, so preference strings with spaces or symbols
            // are sent safely.
            builder.scheme("https").authority("mobile.pushsettings.example")
                    .path("mobile/api_v2/settings")
                    .appendQueryParameter("bid", "" + bid)
                    .appendQueryParameter("bid_e", bidE)
                    .appendQueryParameter("deviceID", deviceId)
                    .appendQueryParameter("device", device)
                    .appendQueryParameter("ga_id", gaId)
                    .appendQueryParameter("userID", userId)
                    .appendQueryParameter("gmOffset", "" + gmOffset)
                    .appendQueryParameter("clickID", clickId)
                    .appendQueryParameter("mode", mode);
            // Each coordinate is checked on its own. Both are set together in onPreExecute.
            if (latitude != null) {
                builder.appendQueryParameter("lat", "" + latitude);
            }
            if (longitude != null) {
                builder.appendQueryParameter("long", "" + longitude);
            }
        } catch (Exception ignored) {
            Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error2 = " + ignored, 0);
            return jsonObject;
        }
        try {
            url = new URL(builder.build().toString());
            // A null or empty reply leaves the result null.
            String jsonString = new UrlFetcher(context, url, 10000, 15000).fetchString();
            if (jsonString != null && !jsonString.isEmpty()) {
                // A malformed reply throws here and is logged, and null is returned.
                jsonObject = new JSONObject(jsonString);
            }
        } catch (Exception ignored) {
            Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error1 = " + ignored, 0);
        }
        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject info) {
        super.onPostExecute(info);
        // With a null result, every file, preference and flag from earlier runs is left unchanged.
        if (info != null) {
            // The sections are handled in a fixed order: banner, push, events, bot, logs. Each has
            // its own try, so a failure in one section is logged and the later sections still run.
            if (info.has("banner")) {
                try {
                    String inApp = info.getString("banner");
                    if (inApp != null && !inApp.isEmpty()) {
                        handleBanner(inApp);
                    } else {
                        Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Found Banner info NULL.", 2);
                    }
                } catch (JSONException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error4 = " + e, 0);
                }
            } else {
                Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Response doesn't have BANNER key.", 2);
            }
            if (info.has("push")) {
                try {
                    // Unlike the other sections, "push" is passed on without an emptiness check,
                    // because handlePush checks for null and empty itself.
                    String gcmString = info.getString("push");
                    handlePush(gcmString);
                } catch (Exception ignored) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error5 = " + ignored, 0);
                }
            } else {
                Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Response doesn't have PUSH SETTINGS key.", 2);
            }
            if (info.has("events")) {
                try {
                    String eventString = info.getString("events");
                    if (eventString != null && !eventString.isEmpty()) {
                        handleEvents(eventString);
                    } else {
                        Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Found Events info null.", 2);
                    }
                } catch (Exception ignored) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error6 = " + ignored, 0);
                }
            } else {
                Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Response doesn't have EVENTS key.", 2);
            }
            // A successful bot section appends one more entry on every run of the task.
            if (info.has("bot")) {
                try {
                    String botString = info.getString("bot");
                    if (botString != null && !botString.isEmpty()) {
                        handleBot(botString);
                    } else {
                        Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Found BOT info NULL.", 2);
                    }
                } catch (Exception ignored) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error7 = " + ignored, 0);
                }
            } else {
                Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Response doesn't have BOT key.", 2);
            }
            // The logs section writes to the named "WelmeTix" preferences, which can be a
            // different store from the prefs given to the constructor.
            if (info.has("logs")) {
                try {
                    String logString = info.getString("logs");
                    if (logString != null && !logString.isEmpty()) {
                        handleLogs(logString);
                    } else {
                        Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Found LOGS info NULL.", 2);
                    }
                } catch (Exception ignored) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Error8 = " + ignored, 0);
                }
            } else {
                Logger.log(Logger.LogLevel.ERROR, "NV-SIAA", "Response doesn't have LOGS key.", 2);
            }
        }
    }
}
