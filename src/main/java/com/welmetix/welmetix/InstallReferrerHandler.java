/*
 * Reads the Play Store install referrer, saves its URL and timestamps as one JSON string in
 * preferences, and acts on some of the URL's query parameters. connect starts the client, and its
 * callback calls fetchReferrerDetails only on an OK setup. fetchReferrerDetails hands the details
 * to handleReferrerData and then always ends the connection. handleReferrerData stores the JSON,
 * records an id and an install source, and may open a deep link. The public readers work on that
 * stored JSON: getStoredReferrerData returns the raw string, which callers then pass to
 * getUtmParams, getInstallTime or getClickTime. Every method relies on the static context set by
 * create.
 */
package com.welmetix.welmetix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.PrefsHelper;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * All instances share one static context, so create must run before connect or any read, and a
 * later create replaces the context for every instance.
 */
public class InstallReferrerHandler {
    /**
     * Set only by create; read wherever the code logs with a context, touches preferences or
     * starts an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * Null until connect runs; each reconnect replaces it with a newly built client.
     */
    private InstallReferrerClient referrerClient;

    /**
     * Only stores the context and returns a handler; nothing connects until connect is called.
     */
    public static InstallReferrerHandler create(Context ctx) {
        appContext = ctx;
        return new InstallReferrerHandler();
    }

    /**
     * Runs only from the connection callback after an OK setup. Any failure while reading is
     * logged, and the finally block ends the connection in every case, so reading again needs a
     * new connect.
     */
    private void fetchReferrerDetails(){
        Logger.log(Logger.LogLevel.INFO, "NV-FIR","IN getReferrerDetails!!",2);
        try {
            if(referrerClient != null) {
                // Declared to throw RemoteException, which the outer catch logs.
                ReferrerDetails response = referrerClient.getInstallReferrer();
                if(response != null) {
                    String referrerUrl = response.getInstallReferrer();
                    long referrerClickTime = response.getReferrerClickTimestampSeconds();
                    long appInstallTime = response.getInstallBeginTimestampSeconds();
                    boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

                    String referrerDetails = "**********ReferrerInfo Details**********" +
                            "\nReferrerUrl => " + referrerUrl +
                            "\nReferrerClickTime => " + referrerClickTime +
                            "\nAppInstallTime => " + appInstallTime +
                            "\nInstantExperienceLaunched => " + instantExperienceLaunched;

                    Logger.log(appContext, Logger.LogLevel.INFO, "NV-FIR", "Referrer Details = "+ referrerDetails, 2);

                    handleReferrerData(referrerUrl, referrerClickTime, appInstallTime, instantExperienceLaunched);

                } else {
                    Logger.log(appContext, Logger.LogLevel.INFO, "NV-FIR", "No Referrer Found!!",0);
                }

        } else {
                Logger.log(Logger.LogLevel.ERROR,"NV-FIR","Found instance of InstallReferrerClient NULL.",1);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR,"NV-FIR","Error1 = "+e,0);
        } finally {
            // End connection
            if (referrerClient != null) referrerClient.endConnection();
        }
    }

    /**
     * The details are saved first, in their own try, so a failure while parsing parameters cannot
     * lose the stored JSON. Parameters are then parsed from the raw URL, so
     * 'utm_source=x&nv_anal_id=a%20b' gives nv_anal_id 'a b' after decoding.
     */
    private void handleReferrerData(String referrerURL, long referrerClickTime, long appInstallTime, boolean instantExperienceLaunched) {
        Logger.log(Logger.LogLevel.INFO, "NV-FIR","IN parseReferrerData!!",2);
        PrefsHelper prefs = new PrefsHelper(appContext);

        try {
            JSONObject refJSON = new JSONObject();
            refJSON.put("nv_ref_url", referrerURL);
            refJSON.put("nv_ref_click_time", referrerClickTime);
            refJSON.put("nv_app_install_time", appInstallTime);
            refJSON.put("nv_instant_exp_launch", instantExperienceLaunched);
            // This key is what getStoredReferrerData reads back; each later read of the referrer
            // overwrites it.
            prefs.putString("nv_install_ref_detail", refJSON.toString());

        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-FIR","Error2 = "+e,0);
        }

        try {
            HashMap<String, String> referralParams = parseReferrerParams(referrerURL);
            // Each value is decoded on its own, so a deep link keeps its own query string.
            for (String key : referralParams.keySet()) {
                referralParams.put(key, URLDecoder.decode(referralParams.get(key), "UTF-8"));
            }

            // The stored id is the decoded value from the loop above.
            if(referralParams.get("nv_anal_id") != null) {
                Logger.log(appContext, Logger.LogLevel.INFO, "NV-FIR","Rcvr ID = "+ referralParams.get("nv_anal_id"),1);
                prefs.putString("install_nv_anal_id", referralParams.get("nv_anal_id"));
            }

            // Only the key's presence matters here; the gclid value itself is not kept.
            if(referralParams.get("gclid") != null) {
                prefs.putString("nv_install_source", "google_adwords");
            }

            // Without a deep link the method stops here, after the id and source are already
            // saved.
            if(referralParams.get("nv_deeplink") == null) return;

            try {
                // A view intent in the browsable category with no explicit component or selector,
                // so the system resolves the link to whichever activity handles it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(referralParams.get("nv_deeplink")));
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
                // NEW_TASK is required because the stored context is not necessarily an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(i);
            } catch (Exception e) {
                Logger.log(appContext,Logger.LogLevel.ERROR,"NV-FIR","Error3 = "+e,1);
            }

        } catch(Exception e) {
            Logger.log(appContext,Logger.LogLevel.ERROR,"NV-FIR","Error4 = "+e,1);
        }
    }

    /**
     * Splits on '&' and each pair at its first '=', keeping values undecoded: 'a=1&b=x=y&c' gives
     * a→1, b→x=y, c→''. A repeated key keeps its last value. On a null referrer the split throws,
     * the catch logs it and the empty map is returned, so the result is never null.
     */
    private HashMap<String, String> parseReferrerParams(String referrer) {
        HashMap<String, String> referralParams = null;
        try {
            referralParams = new HashMap<>();
            String[] pairs = referrer.split("&");
            for (String pair : pairs ) {
                String[] param = pair.split("=", 2);
                String value = param.length>1?param[1]:"";
                referralParams.put(param[0], value);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-FIR","Error12 = "+e,0);
        }
        return referralParams;
    }

    /**
     * Builds a fresh client and starts an asynchronous connection; results arrive only through the
     * listener, and nothing is read here.
     */
    void connect(){

        Logger.log(Logger.LogLevel.INFO,"NV-FIR","Connecting to PlayStore...",1);

        referrerClient = InstallReferrerClient.newBuilder(appContext).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                Logger.log(Logger.LogLevel.INFO,"NV-FIR","PlayStore Connection Setup completed!!",0);
                // Any other response code is ignored without ending the connection.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        Logger.log(Logger.LogLevel.INFO,"NV-FIR","Connection established.!!",1);
                        fetchReferrerDetails();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Logger.log(Logger.LogLevel.INFO,"NV-FIR","Connection couldn't be established.!!",1);
                        referrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Logger.log(Logger.LogLevel.INFO,"NV-FIR","API not available on the current Play Store app.!!",1);
                        referrerClient.endConnection();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Try to restart the connection
                Logger.log(Logger.LogLevel.INFO,"NV-FIR","Trying to restart the connection.!!",1);
                // Reconnects through connect, which builds and stores a new client; the code puts
                // no limit on how often this repeats.
                connect();
            }
        });
    }

    /**
     * True only when the stored JSON parses, is non-empty and has a non-empty nv_ref_url. When
     * nothing is stored, the key is missing or parsing fails, the catch leaves the result false.
     */
    boolean hasStoredReferrer() {
        String refParamStr;
        boolean isReferrerFound = false;
        try {
            refParamStr = getStoredReferrerData();

            JSONObject refJSON = new JSONObject(refParamStr);

            if (refJSON.length() > 0) {
                String referrerUrl = refJSON.getString("nv_ref_url");

                if(!referrerUrl.isEmpty()) {
                    isReferrerFound = true;
                } else {
                    Logger.log(Logger.LogLevel.INFO,"NV-FIR","Error5 = Found Referrer URL EMpty in Preference.",2);
                }
            } else {
                Logger.log(Logger.LogLevel.INFO,"NV-FIR","Error6 = NO Referrer data in JSON in Preference.",2);
            }

        } catch(Exception e) {
            Logger.log(appContext, Logger.LogLevel.ERROR,"NV-FIR","Error7 = "+e,0);
        }

        return isReferrerFound;
    }

    /**
     * Returns the stored JSON text, or null when the context is unset, the key is absent, the
     * stored value is empty, or reading preferences throws before the value is read.
     */
    public String getStoredReferrerData(){
        String refJsonStr = null;
        if(appContext != null) {
            try {
                PrefsHelper prefs = new PrefsHelper(appContext);

                if(!prefs.getPreferences().contains("nv_install_ref_detail")) {
                    Logger.log(Logger.LogLevel.INFO,"NV-FIR","Error9 = No Referrer Data available in Preference.",2);
                    return refJsonStr;
                }

                refJsonStr = prefs.getPreferences().getString("nv_install_ref_detail", null);
                if (refJsonStr == null || refJsonStr.isEmpty()) {
                    Logger.log(Logger.LogLevel.INFO,"NV-FIR","Error8 = Stored Referrer Data is NULL/Empty in Preference.",2);
                    return null;
                }

            } catch (Exception e) {
                Logger.log(appContext, Logger.LogLevel.ERROR,"NV-FIR","Error10 = "+e,0);
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR,"NV-FIR","Error11 = Context found NULL.",0);
        }
        return refJsonStr;
    }

    /**
     * Expects the JSON string from getStoredReferrerData and copies only the five utm keys that
     * have non-empty values. These values come from the stored URL as they are, without the
     * decoding handleReferrerData applies. Returns null when the JSON fails to parse or lacks
     * nv_ref_url, and an empty object when the URL has no utm values.
     */
    public JSONObject getUtmParams(String referrerData) {
        JSONObject utmParamsJson = null;
        try {
            JSONObject refJSON = new JSONObject(referrerData);

            if(refJSON.has("nv_ref_url")) {
                String referrerURL = refJSON.getString("nv_ref_url");
                HashMap<String, String> referralParams = parseReferrerParams(referrerURL);

                utmParamsJson = new JSONObject();

                if(referralParams.containsKey("utm_campaign")){
                    String value = referralParams.get("utm_campaign");
                    if(value != null && !value.isEmpty()) {
                        utmParamsJson.put("utm_campaign", value);
                    } else {
                        Logger.log(Logger.LogLevel.INFO,"NV-FIR","Value of UTM_CAMPAIGN not found!!",2);
                    }
                } else {
                    Logger.log(Logger.LogLevel.INFO,"NV-FIR","UTM_CAMPAIGN not found!!",2);
                }

                if(referralParams.containsKey("utm_medium")) {
                    String value = referralParams.get("utm_medium");
                    if(value != null && !value.isEmpty()) {
                        utmParamsJson.put("utm_medium", value);
                    } else {
                        Logger.log(Logger.LogLevel.INFO,"NV-FIR","Value of UTM_MEDIUM not found!!",2);
                    }
                } else {
                    Logger.log(Logger.LogLevel.INFO,"NV-FIR","UTM_MEDIUM not found!!",2);
                }

                if(referralParams.containsKey("utm_source")) {
                    String value = referralParams.get("utm_source");
                    if(value != null && !value.isEmpty()) {
                        utmParamsJson.put("utm_source", value);
                    } else {
                        Logger.log(Logger.LogLevel.INFO,"NV-FIR","Value of UTM_SOURCE not found!!",2);
                    }
                } else {
                    Logger.log(Logger.LogLevel.INFO,"NV-FIR","UTM_SOURCE not found!!",2);
                }

                if(referralParams.containsKey("utm_content")) {
                    String value = referralParams.get("utm_content");
                    if(value != null && !value.isEmpty()) {
                        utmParamsJson.put("utm_content", value);
                    } else {
                        Logger.log(Logger.LogLevel.INFO,"NV-FIR","Value of UTM_CONTENT not found!!",2);
                    }
                } else {
                    Logger.log(Logger.LogLevel.INFO,"NV-FIR","UTM_CONTENT not found!!",2);
                }

                if(referralParams.containsKey("utm_term")) {
                    String value = referralParams.get("utm_term");
                    if(value != null && !value.isEmpty()) {
                        utmParamsJson.put("utm_term", value);
                    } else {
                        Logger.log(Logger.LogLevel.INFO,"NV-FIR","Value of UTM_TERM not found!!",2);
                    }
                } else {
                    Logger.log(Logger.LogLevel.INFO,"NV-FIR","UTM_TERM not found!!",2);
                }
            } else {
                Logger.log(Logger.LogLevel.INFO,"NV-FIR","Error13 = Referrer URL is Missing!!",0);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR,"NV-FIR","Error14 = "+e,0);
        }
        return utmParamsJson;
    }

    /**
     * Returns the install-begin time in seconds as saved from the referrer details, or 0 when the
     * key is absent or the JSON fails to parse, so 0 also means no value.
     */
    public long getInstallTime(String referrerData){
        long installTime = 0;
        try {
            JSONObject refJSON = new JSONObject(referrerData);

            if(refJSON.has("nv_app_install_time")) {
                installTime = refJSON.getLong("nv_app_install_time");
            }
        } catch(Exception e) {
            Logger.log(Logger.LogLevel.ERROR,"NV-FIR","Error15 = "+e,0);
        }
        return installTime;
    }

    /**
     * Returns the referrer click time in seconds as saved, or 0 when the key is absent or the JSON
     * fails to parse.
     */
    public long getClickTime(String referrerData) {
        long clickTime = 0;
        try {
            JSONObject refJSON = new JSONObject(referrerData);

            if(refJSON.has("nv_ref_click_time")) {
                clickTime = refJSON.getLong("nv_ref_click_time");
            }
        } catch(Exception e) {
            Logger.log(Logger.LogLevel.ERROR,"NV-FIR","Error16 = "+e,0);
        }
        return clickTime;
    }
}
