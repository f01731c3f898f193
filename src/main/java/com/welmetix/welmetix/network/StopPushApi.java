/*
 * Sends a GET request that tells the push server to change this device's push state to the given
 * status, then logs the reply. execute starts an inner AsyncTask, which reads brand ids, the
 * registration id and the device id from the supplied SharedPreferences at run time, not at
 * construction. The request is skipped quietly unless a non-zero bid, a bid_e and a non-empty
 * device id are all stored.
 */
package com.welmetix.welmetix.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import com.welmetix.welmetix.internal.Logger;

/* is responsible to make StopPush API call. */
public class StopPushApi {
    /**
     * This value is sent as the "status" query parameter, formatted with its decimal digits.
     */
    private int status;
    private SharedPreferences prefs;

    public StopPushApi(Context context, int sts, SharedPreferences sp) {
        this.status = sts;
        this.prefs = sp;
    }

    @SuppressLint("ObsoleteSdkInt")
    public void execute() {
        // From HONEYCOMB on, the task runs on the shared thread pool so it does not queue behind
        // other serial AsyncTasks; on older versions, plain execute already ran tasks in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new StopPushTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new StopPushTask().execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class StopPushTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                int bid = prefs.getInt("bid", 0);
                String bid_e = prefs.getString("bid_e", null);
                String subscriptionID = prefs.getString("GCM_Registration_ID", null);
                String deviceID = prefs.getString("ANDROID_ID", "");

                // When any of these checks fails, the task returns without a request and without
                // logging anything.
                if (bid != 0 && bid_e != null && deviceID != null && !deviceID.isEmpty()) {
                    Uri.Builder builder = new Uri.Builder();
                    Uri uri;
                    builder.scheme("https")
                            .authority("push.vendor.example")
                            .path("mobile/api/stopReceivingPushApp")
                            .appendQueryParameter("bid", bid + "")
                            .appendQueryParameter("bid_e", bid_e)
                            .appendQueryParameter("device_id", deviceID)
                            .appendQueryParameter("device", "1")
                            .appendQueryParameter("subscriptionId", subscriptionID)
                            .appendQueryParameter("status", status + "");
                    uri = builder.build();

                    URL url;
                    url = new URL(uri.toString());
                    HttpURLConnection conn;
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);

                    InputStream stream = conn.getInputStream();
                    // The body is decoded as UTF-8 and read in chunks of 256 chars until read
                    // returns -1 at end of stream.
                    Reader reader = new InputStreamReader(stream, "UTF-8");

                    JSONObject resObject = null;

                    StringBuilder responseStrBuilder = new StringBuilder();

                    char[] buffer = new char[256];
                    int charsRead;

                    while ((charsRead = reader.read(buffer)) != -1) {
                        responseStrBuilder.append(buffer, 0, charsRead);
                    }

                    String response = responseStrBuilder.toString();
                    // A body that is not a JSON object throws here, and the exception is logged by
                    // the outer catch.
                    resObject = new JSONObject(response);

                    if (resObject.has("Authentication")) {
                        String Authentication;
                        Authentication = resObject.getString("Authentication");
                        Logger.log(Logger.LogLevel.INFO, "NV-SPNA", "Authentication1 = " + Authentication, 0);
                        // A "success" value is logged a second time, and no other action depends
                        // on it.
                        if (Authentication.equals("success")) {
                            Logger.log(Logger.LogLevel.INFO, "NV-SPNA", " Authentication2 = " + Authentication, 0);
                        }
                    }

                    if (resObject.has("message")) {
                        String message = resObject.getString("message");
                        Logger.log(Logger.LogLevel.INFO, "NV-SPNA", "Message = " + message, 0);
                    }
                }
            } catch (Exception error) {
                Logger.log(Logger.LogLevel.ERROR, "NV-SPNA", "Error1 = " + error, 0);
            }

            // No onPostExecute is defined, so this null result goes unused.
            return null;
        }
    }

}
