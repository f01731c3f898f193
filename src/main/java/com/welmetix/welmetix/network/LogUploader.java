/*
 * Sends a JSON log object to a fixed HTTPS endpoint as one query parameter of a GET request on a
 * background thread, then logs an info line if the reply reports success. doInBackground hands off
 * to upload, which returns the parsed reply or null on any failure, and onPostExecute passes that
 * value to handleResponse on the main thread. The context is used only for logging.
 */
package com.welmetix.welmetix.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.welmetix.welmetix.internal.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class LogUploader extends AsyncTask<Void, Void, JSONObject>{
    @SuppressLint("StaticFieldLeak")
    private Context context;
    private JSONObject logs;
    /**
     * The logs object is stored by reference and turned into text only when upload runs, so
     * changes made to it before then are what get sent.
     */
    public LogUploader(Context context, JSONObject logs) {
        this.context = context;
        this.logs = logs;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return upload(params);
    }

    protected JSONObject upload(Void... params) {
        InputStreamReader streamReader = null;
        HttpURLConnection urlConnection = null;
        JSONObject response = null;

        try
        {
            // The whole log goes into the query string under "error"; Uri.Builder percent-encodes
            // braces and quotes, so the URL grows faster than the log text.
            Uri.Builder builder = new Uri.Builder()
                    .scheme("https")
                    .authority("push.welmetix.com")
                    .path("brand/device_logs/show_log")
                    .appendQueryParameter("error", logs.toString());

            Uri uri = builder.build();
            URL url = new URL(uri.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            // A connect wait over 15 s or a read wait over 10 s throws, is caught below, and
            // leaves the result null.
            urlConnection.setReadTimeout(10000 /* millis */);
            urlConnection.setConnectTimeout(15000 /* millis */);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            streamReader = new InputStreamReader(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(streamReader);
            StringBuilder stringBuilder = new StringBuilder();

            String inputLine;
            // readLine strips line breaks, so a multi-line body is joined into one string; JSON
            // parsing is unaffected.
            while((inputLine = reader.readLine()) != null)
            {
                stringBuilder.append(inputLine);
            }
            reader.close();
            streamReader.close();
            // A body that is not a JSON object throws here and is logged by the catch, leaving
            // response null.
            response = new JSONObject(stringBuilder.toString());
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SLTS", "Error1 = " + e, 2);
        } finally {
            // Runs whether the request succeeded or threw.
            if (urlConnection != null) urlConnection.disconnect();
        }
        return response;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        handleResponse(result);
    }

    /**
     * Logs only when the result has a "response" key whose value is exactly "success"; a null
     * result, a missing key or any other value produces no log line.
     */
    protected void handleResponse(JSONObject result) {
        // AsyncTask's own onPostExecute does nothing, so calling it here instead of in
        // onPostExecute changes no behavior.
        super.onPostExecute(result);

        try {
            if (result != null && result.has("response")) {
                String response = result.getString("response");
                if (response != null && !response.isEmpty() && response.equals("success")) {
                    Logger.log(context, Logger.LogLevel.INFO, "NV-SLTS", "Error successfully logged to server.", 2);
                }
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.INFO, "NV-SLTS", "Error2 = " + e, 2);
        }
    }
}
