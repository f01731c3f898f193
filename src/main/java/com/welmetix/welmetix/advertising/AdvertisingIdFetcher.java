package com.welmetix.welmetix.advertising;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.welmetix.welmetix.internal.Logger;

public class AdvertisingIdFetcher {

    private Context context;
    private SharedPreferences prefs;

    public AdvertisingIdFetcher(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    @SuppressLint("StaticFieldLeak")
    public class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {

        protected @Override
        Void doInBackground(Void... params) {
            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (idInfo != null) {
                    String advertId = idInfo.getId();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("G_A_ID", advertId);
                    editor.apply();
                }
            } catch (Exception e) {
                Logger.log(Logger.LogLevel.ERROR, "NV-FGA", "Error1 = " + e, 0);
            }
            return null;
        }
    }

    /**
     * Fetch Google Advertising ID
     * @Purpose
     * -> Fetches the Google Advertising ID in the background and stores it in the preferences
     */
    @SuppressLint("ObsoleteSdkInt")
    public void fetchAdvertisingId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new AdvertisingIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new AdvertisingIdTask().execute();
        }
    }
}
