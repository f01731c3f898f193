/*
 * Fetches the text body of the URL passed as the first argument on an AsyncTask worker thread,
 * then logs that body on the main thread. doInBackground hands its result to onPostExecute, and
 * any failure during the request yields null, which is then logged as "null".
 */
package com.welmetix.welmetix.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import com.welmetix.welmetix.internal.Logger;

/* is responsible for fetching Asynchronously from the given URL and logging the response. */
public class RatingFetchTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        // This method runs in a background
        String response = null;
        try {
            // Only params[0] is used; calling execute with no arguments throws here, and the catch
            // below turns that into a null result.
            URL url = new URL(params[0]);
            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            InputStreamReader is = new InputStreamReader(conn.getInputStream());
            BufferedReader br = new BufferedReader(is);

            String read;
            StringBuilder sb = new StringBuilder();

            // readLine drops line terminators, so a multi-line body is joined into one string with
            // no newlines between lines.
            while ((read = br.readLine()) != null) {
                sb.append(read);
            }

            br.close();
            is.close();
            response = sb.toString();
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, "NV-SRD", "Error1 = " + error, 0);
        }

        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        // This method runs on Main Thread after Background Thread
        super.onPostExecute(result);
        try {
            // The result can be null when the fetch failed, and string concatenation then logs the
            // literal "null".
            Logger.log(Logger.LogLevel.INFO, "NV-SRD", "Rating-Response = " + result, 2);
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, "NV-SRD", "Error2 = " + error, 0);
        }
    }
}
