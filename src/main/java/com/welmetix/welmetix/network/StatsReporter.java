/*
 * Reports an in-app message event to a stats endpoint with a GET request whose reply body is
 * ignored. The constructor takes the preferences, tag and fragment name from the manager and the
 * template type from the message, and activate runs a StatsTask in the background that sends the
 * request only when bid and bid_e are stored. Errors are only logged.
 */
package com.welmetix.welmetix.network;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.welmetix.welmetix.inapp.InAppMessage;
import com.welmetix.welmetix.inapp.InAppNotificationManager;
import com.welmetix.welmetix.internal.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class StatsReporter {
    private SharedPreferences prefs;

    private InAppMessage notification;
    private String template, action, pageUrl;

    /**
     * The manager's values are taken once here, so later changes on the manager are not seen; the
     * notification ID is read from the message only when the task runs.
     */
    public StatsReporter(InAppNotificationManager manager, InAppMessage notification) {
        this.prefs = manager.prefs;
        this.notification = notification;
        this.action = manager.tag;
        this.pageUrl = manager.fragmentName;
        this.template = notification.templateType;
    }

    @SuppressLint("ObsoleteSdkInt")
    public void activate() {
        // executeOnExecutor exists only from API 11, so older devices fall back to execute().
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new StatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new StatsTask().execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class StatsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            int bid = prefs.getInt("bid", 0);
            String bidE = prefs.getString("bid_e", null);
            String mode = prefs.getString("mode", "");
            String endPoint = "mobile/api/stats";
            String uid = prefs.getString("userID", "");

            // userID and mode default to "", so they are still sent as empty parameters when
            // unset.
            if (bid != 0 && bidE != null) {
                try {
                    Uri.Builder builder = new Uri.Builder()
                            .scheme("https")
                            .authority("mobile.welmetix.com")
                            .path(endPoint)
                            .appendQueryParameter("bid", bid + "")
                            .appendQueryParameter("bid_e", bidE)
                            .appendQueryParameter("notificationID", notification.notificationId)
                            .appendQueryParameter("action", action)
                            .appendQueryParameter("pageUrl", pageUrl)
                            .appendQueryParameter("template", template)
                            .appendQueryParameter("mode", "" + mode)
                            .appendQueryParameter("userID", uid);

                    Uri uri = builder.build();
                    URL url = new URL(uri.toString());

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000 /* millis */);
                    conn.setConnectTimeout(15000 /* millis */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    // Opening the input stream is what sends the request; an error status makes it
                    // throw IOException, which is logged below.
                    conn.getInputStream();
                } catch (IOException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NSA", "Error1 = " + e, 1);
                } catch (Exception e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-NSA", "Error2 = " + e, 1);
                }
            }
            return null;
        }
    }
}
