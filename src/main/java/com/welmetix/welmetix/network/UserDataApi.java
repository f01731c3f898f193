/*
 * Registers a user id and free-form user data with the analytics server, and stores that id in
 * preferences when the server accepts it. syncUser starts an AsyncTask whose onPreExecute gathers
 * device info, app data and UTM parameters into fields on the calling thread. doInBackground may
 * then wait for a click id, builds the request, and reads those fields. On an "Authentication" and
 * "Account" reply of "success" it saves the userID when it is new or has changed, clears
 * "sendUserData" and forces a token registration.
 */
package com.welmetix.welmetix.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.device.ApiConstants;
import com.welmetix.welmetix.internal.DeviceInfoProvider;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.UrlFetcher;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.Constants;

/* is responsible for hitting user API. */
public class UserDataApi {

    private Context context;
    private SharedPreferences prefs;
    private String userId = "";
    private String userParams = "";
    private JSONObject utmParams;
    private String appVersion;
    private String mobileAppId;
    private String screenName;
    private JSONObject deviceInfo;

    /**
     * userDataString is sent unchanged as the "userParams" query parameter.
     */
    public UserDataApi(Context context, SharedPreferences sp, String userId, String userDataString) {
        this.context = context;
        this.prefs = sp;
        this.userId = userId;
        this.userParams = userDataString;
    }

    /**
     * Plain execute uses AsyncTask's serial executor, so this task waits behind other AsyncTasks
     * that use it; onPreExecute runs on the thread that calls this method.
     */
    public void syncUser() {
        new UserSyncTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    public class UserSyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This collection runs before doInBackground, so the fields are set, or left null
            // after a failure, by the time the URL is built.
            DeviceInfoProvider provider = DeviceInfoProvider.create(context);
            
            // Fetch and prepare Device Info
            try {
                deviceInfo = provider.getDeviceInfo();
            } catch (Exception error) {
                Logger.log(Logger.LogLevel.ERROR, "NV-SUD", "Error4 = " + error, 0);
            }

            // Fetch and prepare App Data
            try {
                AppUtils appUtils = AppUtils.getInstance(context);
                appVersion = String.valueOf(appUtils.getVersionCode());
                mobileAppId = appUtils.getPackageName();
                screenName = ApiConstants.screenName;
            } catch (Exception error) {
                Logger.log(Logger.LogLevel.ERROR, "NV-SUD", "Error5 = " + error, 0);
            }

            // Fetch UTM parameters
            try {
                utmParams = provider.getUtmParams();
            } catch (Exception error) {
                Logger.log(Logger.LogLevel.ERROR, "NV-SUD", "Error6 = " + error, 0);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int bid = prefs.getInt("bid", 0);
            String bid_e = prefs.getString("bid_e", null);
            String android_id = prefs.getString("ANDROID_ID", "");
            String clickID = prefs.getString("nv_anal_id", "");

            // getDisplayLanguage gives the language name in the default locale, for example
            // "English", not a code like "en".
            String language = Locale.getDefault().getDisplayLanguage();

            // When no click id is stored and ClickIdCheck is false, this thread polls every 500 ms
            // and leaves the loop only once ClickIdCheck becomes true; an interrupt is logged and
            // the polling continues.
            boolean clickIdCheck = prefs.getBoolean("ClickIdCheck", false);
            if (clickID.equals("") && !clickIdCheck) {
                while (clickIdCheck == false) {
                    clickIdCheck = prefs.getBoolean("ClickIdCheck", false);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-SUD", "Error2 = " + e, 0);
                    }
                }
                // The click id is read again after the flag is set, and it can still be empty.
                clickID = prefs.getString("nv_anal_id", "");
            }

            Logger.log(Logger.LogLevel.INFO, "NV-SUD", "UserID = " + userId, 2);

            // Without a stored non-zero bid and a bid_e, nothing is sent and the task just
            // returns.
            if (bid != 0 && bid_e != null) {
                // TimeZone Logic
                TimeZone tz1 = TimeZone.getTimeZone("UTC"); // UTC
                int utcTZ = tz1.getRawOffset();

                tz1 = TimeZone.getDefault();
                int localOffset = tz1.getRawOffset();

                // UTC's raw offset is 0, so the result is minus the local offset in minutes; for
                // UTC+5:30, 0 - 19800000 ms = -19800000, and divided by 60000 that is -330. Raw
                // offsets leave out daylight saving.
                utcTZ = utcTZ - localOffset;
                utcTZ = utcTZ / 60000;

                try {
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme("https")
                            .authority("analytics.vendor.example")
                            .path("mobile/api/user")

                            .appendQueryParameter("bid", bid + "")
                            .appendQueryParameter("bid_e", bid_e)
                            .appendQueryParameter("deviceID", android_id)
                            .appendQueryParameter("device", "1")

                            .appendQueryParameter("userID", userId)
                            .appendQueryParameter("gmOffset", "" + utcTZ)
                            .appendQueryParameter("language", "" + language)
                            .appendQueryParameter("clickID", "" + clickID)
                            .appendQueryParameter("userParams", "" + userParams);

                    if (WelmeTixCore.sessionId != null) {
                        builder.appendQueryParameter("sessionID", WelmeTixCore.sessionId);

                    } else {
                        builder.appendQueryParameter("sessionID", Constants.emptyString);
                    }

                    // Add UTM Parameters
                    if (utmParams != null && utmParams.length() > 0) {
                        builder.appendQueryParameter("utm_params", utmParams.toString());
                    }
                    // Add App Version
                    if (appVersion != null && !appVersion.isEmpty()) {
                        builder.appendQueryParameter("app_version", appVersion);
                    }
                    // Add Mobile app Id
                    if (mobileAppId != null && !mobileAppId.isEmpty()) {
                        builder.appendQueryParameter("mobile_app_id", mobileAppId);
                    }
                    // Add Screen Name
                    if (screenName != null && !screenName.isEmpty()) {
                        builder.appendQueryParameter("screen_name", screenName);
                    }
                    // Add Device Info
                    if (deviceInfo != null && deviceInfo.length() > 0) {
                        builder.appendQueryParameter("device_info", deviceInfo.toString());
                    }

                    URL url = new URL(builder.build().toString());

                    // Fetch Response
                    UrlFetcher fetcher = new UrlFetcher(context, url, 10000, 15000);

                    String response = fetcher.fetchString();

                    // An empty or non-JSON response throws here and is logged by the outer catch,
                    // so no user id is stored.
                    JSONObject responseObject = new JSONObject(response);

                    String Authentication;
                    String Account;
                    boolean storeUserID = false;

                    try {
                        // getString throws when either key is missing, so a reply that lacks
                        // "Account" skips storing, and that is logged as Error1.
                        Authentication = responseObject.getString("Authentication");
                        Account = responseObject.getString("Account");
                        if (Authentication != null) {
                            if (Authentication.equals("success")) {
                                if (Account != null) {
                                    if (Account.equals("success")) {
                                        Logger.log(Logger.LogLevel.INFO, "NV-SUD", "Authentication = " + Authentication, 0);
                                        // Check the {userID} if already available or not!!
                                        boolean isUserAvailable = prefs.contains("userID");

                                        // The id is stored when no userID key exists, when the
                                        // stored value is empty, or when it differs from userId;
                                        // the same id is never written again.
                                        if (isUserAvailable == true) {
                                            // check UserID is equal to stored userID!!
                                            String storedUserID = prefs.getString("userID", null);
                                            if (storedUserID != null && !storedUserID.isEmpty()) {
                                                if (!userId.equals(storedUserID)) {
                                                    storeUserID = true;
                                                }
                                            } else {
                                                storeUserID = true;
                                            }
                                        } else {
                                            storeUserID = true;
                                        }
                                        
                                        if (storeUserID == true) {
                                            // The stored userID is the one SessionApi reads before
                                            // it reports a session, and "sendUserData" is reset to
                                            // false with it in one apply.
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("userID", "" + userId);
                                            editor.putBoolean("sendUserData", false);
                                            editor.apply();

                                            // Force a token update after storing the userID
                                            TokenRegistrar tokenRegistrar = new TokenRegistrar(context, prefs);
                                            // The token registration is passed true, and it runs
                                            // only when the stored userID was just written.
                                            tokenRegistrar.register(true);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-SUD", "Error1 = " + e, 0);
                    }
                } catch (Exception error) {
                    // Unlike the other log calls in this file, this one passes level 1 and an
                    // empty JSONObject.
                    Logger.log(Logger.LogLevel.ERROR, "NV-SUD", "Error3 = " + error, 1, new JSONObject());
                }
            }

            return null;
        }
    }

}
