/*
 * Builds and sends one GET request that reports a new session for the user stored in preferences,
 * on a fresh background thread per trigger call. The thread gathers brand ids, device info, app
 * data, UTM parameters and the stored user and device ids, each step in its own try so that one
 * failure only leaves its value at a default. These values are written into instance fields, which
 * the URL builder then reads. The request goes out only when a non-empty userID is stored, and the
 * reply is checked only for an "Authentication" key.
 */
package com.welmetix.welmetix.network;

import android.content.Context;
import android.net.Uri;

import java.net.URL;

import org.json.JSONObject;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.device.ApiConstants;
import com.welmetix.welmetix.internal.BrandConfig;
import com.welmetix.welmetix.internal.DeviceInfoProvider;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.PrefsHelper;
import com.welmetix.welmetix.internal.UrlFetcher;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.Constants;

/* is responsible for sending the Session API request for the stored user,
 * along with a few extra parameters. */
public class SessionApi {
    /**
     * The fields below are written by the background thread in trigger, not by the constructor, so
     * they stay null until a trigger has run.
     */
    private Context context;
    private String appVersion;
    private String mobileAppId;
    private String screenName;
    private JSONObject deviceInfo = null;
    private JSONObject utmParams = null;

    public SessionApi(Context ctx) {
        this.context = ctx;
        Logger.log(Logger.LogLevel.INFO,"NV-USA", "Initializing Session API!!", 2);
    }

    /**
     * Returns at once; all the work runs on a new Thread, so each call sends its own request and
     * writes the same shared fields.
     */
    public void trigger() {

        Logger.log(Logger.LogLevel.INFO,"NV-USA", "Ready to trigger Session API!!", 2);

        new Thread(new Runnable() {
            @Override
            public void run() {
                BrandConfig brandConfig;
                // These defaults stand when BrandConfig fails, and the request is still sent with
                // bid "0" and an empty bid_e.
                String bid_e = Constants.emptyString;
                int bid = 0;
                
                try {
                    brandConfig = new BrandConfig(context);
                    bid_e = brandConfig.getEncryptedBrandId();
                    bid = brandConfig.getBrandId();
                } catch (Exception error) {
                    Logger.log(Logger.LogLevel.ERROR,"NV-USA", "Error1 = " + error, 0);
                }

                DeviceInfoProvider provider = DeviceInfoProvider.create(context);
                
                // Fetch and prepare Device Info
                try {
                    deviceInfo = provider.getDeviceInfo();
                } catch (Exception error) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-USA", "Error4 = " + error, 0);
                }

                // Fetch and prepare App Data
                try {
                    AppUtils appUtils = AppUtils.getInstance(context);
                    // The numeric version code is sent as a decimal string, for example 42 becomes
                    // "42".
                    appVersion = String.valueOf(appUtils.getVersionCode());
                    mobileAppId = appUtils.getPackageName();
                    screenName = ApiConstants.screenName;
                } catch (Exception error) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-USA", "Error5 = " + error, 0);
                }

                // Fetch UTM parameters
                try {
                    utmParams = provider.getUtmParams();
                } catch (Exception error) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-USA", "Error6 = " + error, 0);
                }

                String userID = Constants.emptyString;
                String androidID = Constants.emptyString;
                PrefsHelper prefsHelper;
                try {
                    prefsHelper = new PrefsHelper(context);
                    // "userID" is the key that UserDataApi stores after a successful user sync, so
                    // a session is reported only once a user has been synced.
                    userID = prefsHelper.getPreferences().getString("userID", Constants.emptyString);
                    androidID = prefsHelper.getPreferences().getString("ANDROID_ID","");
                }
                catch (Exception error) {
                    Logger.log(Logger.LogLevel.ERROR,"NV-USA", "Error2 = " + error, 0);
                }

                // An empty or missing userID skips the network call entirely and only logs an
                // error.
                if (userID != null && !userID.isEmpty()) {
                    Logger.log(Logger.LogLevel.INFO,"NV-USA", "[" +userID+ "] User found for the New Session.", 0);
                    try {
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme("https")
                                .authority("analytics.vendor.example")
                                .path("mobile/api/userSessions")

                                .appendQueryParameter("bid", String.valueOf(bid))
                                .appendQueryParameter("bid_e", bid_e)
                                .appendQueryParameter("deviceID", androidID)
                                .appendQueryParameter("userID", userID)
                                .appendQueryParameter("device", "1");

                        // The sessionID parameter is always present, and it is empty when
                        // WelmeTixCore has no session yet.
                        if (WelmeTixCore.sessionId != null) {
                            builder.appendQueryParameter("sessionID", WelmeTixCore.sessionId);

                        } else {
                            builder.appendQueryParameter("sessionID", "");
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
                        // Get URL Content
                        UrlFetcher fetcher = new UrlFetcher(context, url, 10000, 15000);

                        String response = fetcher.fetchString();
                        // A null or empty reply is treated as an error and never reaches the JSON
                        // parser.
                        if (response != null && !response.isEmpty()) {
                            JSONObject jsonResponseObject = new JSONObject(response);
                            // Only the presence of "Authentication" is checked; its value is
                            // logged but not compared, so "failure" would still be logged as
                            // found.
                            if (jsonResponseObject.has("Authentication")) {
                                String Authentication = jsonResponseObject.getString("Authentication");
                                Logger.log(Logger.LogLevel.INFO, "NV-USA", "Authentication = " + Authentication +" found for the New Session.", 0);

                            } else {
                                Logger.log(Logger.LogLevel.ERROR, "NV-USA", "Error3 = Authentication is FAILED for the New Session.", 0);
                            }
                        } else {
                            Logger.log(Logger.LogLevel.ERROR, "NV-USA", "Error4 = Found response error for the New Session.", 0);
                        }
                    } catch (Exception error) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-USA", "Error5 = " + error, 0);
                    }
                } else {
                    // No stored user, so no session request is sent
                    Logger.log(Logger.LogLevel.ERROR, "NV-USA", "Error6 = No User found to Update Session..!!", 0);
                }
            }
        }).start();
    }
}
