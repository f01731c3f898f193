/*
 * Resolves a click id into the preferences given to the constructor, working on a background
 * AsyncTask started by checkClickId. On first launch it first polls for an install-time id and
 * copies it to nv_anal_id. If none appears, or on later launches, it calls the fetch_click
 * endpoint, but only when the interval check against click_id_stored_time passes. A successful
 * response rewrites nv_anal_id together with a fresh stored time, and the task then sets
 * ClickIdCheck to true.
 */
package com.welmetix.welmetix.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.utils.AppUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickIdChecker {

    private SharedPreferences prefs;
    private String packageName;
    Context context;
    /**
     * Written by the background task on each run; the initial true of shouldFetch is overwritten
     * before it is read.
     */
    private long lastClickTime;
    private long currentTime;
    private boolean shouldFetch = true;

    public ClickIdChecker(SharedPreferences prefs,Context context) {
        this.prefs  = prefs;this.context = context;
    }

    @SuppressLint("ObsoleteSdkInt")
    public  void checkClickId(){

        // executeOnExecutor with THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks
        // rather than queue behind them; releases before this level lack that method, so plain
        // execute is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new ClickIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ClickIdTask().execute();
        }
    }

    /**
     * Non-static inner task, so it reads the outer prefs and context directly.
     */
    @SuppressLint("StaticFieldLeak")
    public class ClickIdTask extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... voids) {

            // Stays true unless the install id is found; once it is copied, the network call is
            // skipped whatever the interval check says.
            boolean hitApi = true;
            // A missing key counts as first launch.
            if (prefs.getBoolean("isFirstLaunch",true)){

                // Wait up to ten seconds for the install click id to become available
                for (int i = 0; i < 10; i++){

                    String installClickId = prefs.getString("install_nv_anal_id", null);
                    if(installClickId == null){

                        try {
                            // Each empty read costs one second, so ten misses delay the API call
                            // by about ten seconds; an interruption is logged and the loop moves
                            // on to the next try.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {

                            Logger.log(Logger.LogLevel.ERROR,"NV-CICA","Error1 = " + e,0);
                        }

                    } else {

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("nv_anal_id", prefs.getString("install_nv_anal_id", null));
                        editor.apply();
                        hitApi = false;
                        break;
                    }
                }

            }

            lastClickTime = prefs.getLong("click_id_stored_time",0);
            currentTime = System.currentTimeMillis();
            AppUtils nvUtils = new AppUtils();
            // Computed even when hitApi is false; 900000 ms is 15 minutes, compared against
            // millisecond timestamps.
            shouldFetch = nvUtils.isIntervalElapsed(context,currentTime,lastClickTime,900000L);


            if (hitApi && shouldFetch){

                // Missing keys are sent as bid 0 or as empty strings rather than aborting the
                // request.
                int bid = prefs.getInt("bid", 0);
                String bid_e = prefs.getString("bid_e", "");
                String ga_id = prefs.getString("G_A_ID", "");
                String mode = prefs.getString("mode", "");
                packageName = context.getPackageName();
                HttpURLConnection conn = null;
                try
                {

                    Uri.Builder builder = new Uri.Builder ()
                            .scheme ("https")

                            .authority ("analytics.welmetix.com")

                            .path ("mobile/api/fetch_click")

                            .appendQueryParameter ("bid", bid +"")

                            .appendQueryParameter ("bid_e", bid_e)

                            .appendQueryParameter ("ga_id", ga_id)

                            .appendQueryParameter("package",packageName)

                            .appendQueryParameter("mode",mode);

                    URL url = new URL(builder.build().toString());

                    conn=(HttpURLConnection)url.openConnection();
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    // Throws IOException on HTTP error statuses as well as network failures; the
                    // outer catch logs it and nothing is stored.
                    InputStream inputStream=conn.getInputStream();


                    Reader reader = new InputStreamReader(inputStream, "UTF-8");
                    StringBuilder stringBuilder=new StringBuilder();
                    char[] buff=new char[256];
                    int len;

                    while ((len=reader.read(buff))!=-1){
                        stringBuilder.append(buff,0,len);
                    }
                    reader.close();

                    JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                    String clickId = null;
                    String authentication = null;
                    try {

                        // getString throws JSONException when a key is absent, so a success
                        // response without nv_anal_id also leaves clickId null and stores nothing.
                        authentication = jsonObject.getString("Authentication");

                        if (authentication != null && authentication.equals("success"))
                        {
                            clickId = jsonObject.getString("nv_anal_id");
                        }
                    } catch (JSONException e) {

                        Logger.log(Logger.LogLevel.ERROR,"NV-CICA","Error2 = " + e,0);
                    }

                    // The stored time is taken at write time, not from currentTime, so the next
                    // interval check measures from when the id was saved.
                    if (clickId != null){

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("nv_anal_id", clickId);
                        editor.putLong("click_id_stored_time",System.currentTimeMillis());
                        editor.apply();
                    }
                }

                catch (Exception e){

                    Logger.log(Logger.LogLevel.ERROR,"NV-CICA","Error3 = " + e,0);
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }

            // Set after the fetch attempt whether or not an id was obtained, so the flag marks
            // that a check ran, not that an id exists.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ClickIdCheck",true);
            editor.apply();

            return null;
        }
    }


}
