/*
 * Asks the push server to schedule a notification. activate starts a ScheduleTask, which may
 * switch the endpoint path on the main thread, then in the background reads account and
 * registration values from shared preferences, builds a GET query from them and the constructor's
 * values, and logs a summary of the JSON reply. The inner task reads and writes the outer object's
 * fields, so each PushScheduler holds the state for its requests. Nothing is returned to the
 * caller; failures and rejected replies only produce log lines.
 */
package com.welmetix.welmetix.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.welmetix.welmetix.internal.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PushScheduler {

    /**
     * onPreExecute may overwrite this before doInBackground reads it; because the field belongs to
     * the outer object, the new path stays for later activate calls on the same instance.
     */
    private String endpoint = "mobile/api/schedule";
    private Context context;
    private SharedPreferences prefs;

    /**
     * Null title, message, url or icon is simply left out of the query, while a null tag, time or
     * notificationId stops the request altogether.
     */
    private String title, message, tag, time, icon, url, notificationId;

    /**
     * The parameter order is tag, url, time, icon, which differs from the field order, so callers
     * must pass url before time.
     */
    public PushScheduler(Context context, SharedPreferences prefs, String title, String message,
                         String tag, String url, String time, String icon, String nid) {

        this.context = context;
        this.prefs = prefs;

        this.title = title;
        this.message = message;
        this.tag = tag;
        this.time = time;
        this.icon = icon;
        this.url = url;
        this.notificationId = nid;
    }

    @SuppressLint("ObsoleteSdkInt")
    public void activate() {
        // executeOnExecutor exists only from API 11, so older devices fall back to execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new ScheduleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ScheduleTask().execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class ScheduleTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String packageName = context.getPackageName();
            // This runs on the main thread before doInBackground starts, so the background request
            // always sees the final path.
            if (packageName.startsWith("com.tnpnv_") || packageName.startsWith("com.tagnpin")) {
                endpoint = "mobile/api/demoAppPush";
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Missing keys give 0, null or ""; all but mode block the request at the check below,
            // and mode is then sent as an empty value.
            int bid = prefs.getInt("bid", 0);
            String bidE = prefs.getString("bid_e", null);
            String gcmID = prefs.getString("GCM_Registration_ID", null);
            String mode = prefs.getString("mode", "");

            // Wait up to ten seconds for the registration ID to become available.
            for (int i = 0; i < 10; i++) {
                gcmID = prefs.getString("GCM_Registration_ID", null);
                if (gcmID != null) {
                    break;
                }
                // An interrupt is logged and the loop goes on to the next poll instead of
                // stopping.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SNA", "Error1 = ", 0);
                }
            }

            // If any of these six values is missing the task ends with no request and no log line.
            if (bid != 0 && bidE != null && notificationId != null &&
                    time != null && gcmID != null && tag != null) {

                HttpURLConnection conn = null;
                try {
                    // bid is sent as decimal text and device is always "1".
                    Uri.Builder builder = new Uri.Builder()
                            .scheme("https")
                            .authority("push.welmetix.com")
                            .path(endpoint)
                            .appendQueryParameter("bid", bid + "")
                            .appendQueryParameter("bid_e", bidE)
                            .appendQueryParameter("device", "1")
                            .appendQueryParameter("subscriptionID", gcmID)
                            .appendQueryParameter("notificationID", notificationId)
                            .appendQueryParameter("tag", tag)
                            .appendQueryParameter("time", time)
                            .appendQueryParameter("mode", mode);

                    if (title != null) {
                        builder.appendQueryParameter("title", title);
                    }
                    if (message != null) {
                        builder.appendQueryParameter("message", message);
                    }
                    if (url != null) {
                        builder.appendQueryParameter("url", url);
                    }
                    if (icon != null) {
                        builder.appendQueryParameter("icon", icon);
                    }

                    Uri uri = builder.build();
                    // This local url hides the url field; the field was already added to the query
                    // above.
                    URL url = new URL(uri.toString());
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000 /* millis */);
                    conn.setConnectTimeout(15000 /* millis */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    InputStream stream = conn.getInputStream();
                    // The body is decoded as UTF-8 and read in 256-character chunks until read
                    // returns -1.
                    Reader reader = new InputStreamReader(stream, "UTF-8");

                    StringBuilder responseStrBuilder = new StringBuilder();
                    char[] buff = new char[256];
                    int nRead;
                    while ((nRead = reader.read(buff)) != -1) {
                        responseStrBuilder.append(buff, 0, nRead);
                    }
                    reader.close();
                    JSONObject response = new JSONObject(responseStrBuilder.toString());
                    String print = "Response = ";
                    // Only an Authentication value of "success" adds message, responseType and
                    // status_code to the summary; any other value or a missing key logs an error,
                    // and the verbose summary is logged in every case that parsed. Example:
                    // {"Authentication":"fail"} logs the value error, then "Response =
                    // Authentication : fail".
                    if (response.has("Authentication")) {
                        String authentication = response.getString("Authentication");
                        print += "Authentication : " + authentication;
                        if (authentication != null && authentication.equals("success")) {
                            if (response.has("message")) {
                                String message = response.getString("message");
                                print += "\nMessage : " + message;
                            }
                            if (response.has("responseType")) {
                                String responseType = response.getString("responseType");
                                print += "\nResponseType : " + responseType;
                            }
                            if (response.has("status_code")) {
                                String statusCode = response.getString("status_code");
                                print += "\nStatus : " + statusCode;
                            }
                        } else {
                            Logger.log(Logger.LogLevel.ERROR, "NV-SNA", "Authentication Value Error ---> " + authentication, 2);
                        }
                    } else {
                        Logger.log(Logger.LogLevel.ERROR, "NV-SNA", "Authentication Key Error.", 2);
                    }
                    Logger.log(Logger.LogLevel.VERBOSE, "NV-SNA", print, 0);
                } catch (IOException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SNA", "Error2 = " + e, 0);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SNA", "Error3 = " + e, 0);
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
            return null;
        }
    }
}
