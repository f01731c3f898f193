/*
 * Reports one notification statistic (its type, notification ID, optional session ID and a click
 * or action value) to a remote stats endpoint as an HTTPS GET and logs the Authentication field of
 * the JSON reply. The constructor only stores the values; sendStats starts a new plain thread that
 * reads the account IDs, mode and user ID from prefs and the push registration token, and sends
 * only when "bid" is nonzero and "bid_e" is non-null. Errors are logged on that thread and nothing
 * is returned to the caller.
 */
package com.welmetix.welmetix.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import com.welmetix.welmetix.internal.Logger;

import push.registration.token.store.RegistrationTokenStore;

import static com.welmetix.welmetix.internal.Logger.LogLevel.ERROR;
import static com.welmetix.welmetix.internal.Logger.LogLevel.INFO;

public class StatsSender {

    @SuppressLint("StaticFieldLeak")
    private Context context;
    private SharedPreferences prefs;
    private String notificationId;
    private String sessionId;
    private String statsType;
    private String eventType;
    private String eventValue;

    /**
     * eventType must be non-null because the request code calls equals on it; sid may be null.
     */
    public StatsSender(Context context, SharedPreferences prefs, String nid, String sid, String type,
                       String eventType, String eValue) {
        this.context = context;
        this.prefs = prefs;
        notificationId = nid;
        sessionId = sid;
        statsType = type;
        this.eventType = eventType;
        eventValue = eValue;
    }

    public void sendStats() {

        // A new unpooled thread is started on every call, so each call sends its own request.
        new Thread() {
            public void run() {
                int bid = prefs.getInt("bid", 0);
                String bid_e = prefs.getString("bid_e", null);
                String mode = prefs.getString("mode","");
                String regId = RegistrationTokenStore.getRegistrationId(context);
                String userID = prefs.getString("userID", "");

//                default tokenId setting
                if (regId == null || regId.isEmpty()) {
                    // An empty or missing registration token falls back to the value stored under
                    // "GCM_Registration_ID", which may itself be empty.
                    regId = prefs.getString("GCM_Registration_ID","");
                }
                if (bid != 0 && bid_e != null) {
                    try {
                        Uri.Builder builder = new Uri.Builder();
                        builder.scheme("https")
                                .authority("push.engagehub.example")
                                .path("mobile/api/stats")
                                .appendQueryParameter("bid", bid + "")
                                .appendQueryParameter("bid_e", bid_e)
                                .appendQueryParameter("device", "1")
                                .appendQueryParameter("type", statsType)
                                .appendQueryParameter("notificationID", "" + notificationId)
                                .appendQueryParameter("subscriptionId", "" + regId)
                                .appendQueryParameter("mode","" + mode)
                                .appendQueryParameter("userID", userID);

                        // sid is added only when a session ID was supplied.
                        if (sessionId != null){
                            builder.appendQueryParameter("sid", "" + sessionId);
                        }
                        // eventType picks which parameter carries eValue: "clickType" or
                        // "actionType"; any other value sends neither.
                        if (eventType.equals("clickType")){
                            builder.appendQueryParameter("clickType", "" + eventValue);
                        }
                        if (eventType.equals("actionType")){
                            builder.appendQueryParameter("actionType", "" + eventValue);
                        }
                        /* Forming th java.net.URL object */
                        URL url = new URL(builder.build().toString());

                        // Read time limit 10 s, connect limit 15 s; getInputStream below starts
                        // the request and throws an IOException when the connection fails.
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setReadTimeout(10000 /* milliseconds */);
                        conn.setConnectTimeout(15000 /* milliseconds */);
                        conn.setRequestMethod("GET");
                        conn.setDoInput(true);
                        // Starts the query
                        InputStream is = conn.getInputStream();

                        // Convert the InputStream into a string
                        Reader reader = new InputStreamReader(is, "UTF-8");
                        StringBuilder sb = new StringBuilder();
                        int read;
                        char[] buffer = new char[256];

                        // Reads 256 chars at a time until the reader returns -1, building the
                        // whole UTF-8 reply.
                        while ((read = reader.read(buffer)) != -1) {
                            sb.append(buffer, 0, read);
                        }

                        // A reply that is not JSON throws here and is logged by the generic catch;
                        // a reply without "Authentication" is ignored silently.
                        JSONObject obj = new JSONObject(sb.toString());
                        if (obj.has("Authentication")) {
//                        fetched Authentication key's data
                            String authentication = obj.getString("Authentication");

                            if (authentication.equals("success")) {
                                Logger.log(INFO, "NV-SSC", "Authentication >> " +
                                        authentication + ", Stats successfully sended!!", 2);
                            } else{
                                Logger.log(INFO, "NV-SSC", "Authentication >> " +
                                        authentication, 2);
                            }
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException ie) {
                        // Network and stream errors land here; all other exceptions, including
                        // JSON errors, are logged by the next catch.
                        Logger.log(ERROR, "NV-SSC", "Error1 = " + ie, 0);
                    } catch (Exception e) {
                        Logger.log(ERROR, "NV-SSC", "Error2 = " + e, 0);

                    }
                }
            }
        }.start();
    }

}
