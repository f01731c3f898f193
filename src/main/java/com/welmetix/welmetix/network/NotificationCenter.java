/*
 * activate must run before the task, because it creates the core reference, callback holders and
 * file storage that both the background and the UI steps use. doInBackground builds a GET request
 * from the constructor's identifiers and keeps the data array only when Authentication is success.
 * On an I/O failure it falls back to the cached file instead. onPostExecute then stamps the open
 * date, resets hitNotificationsApi, and either rebuilds the core list through storeNotifications
 * or empties it and reports zero. The unread count compares each notification's send time with
 * nv_ReadPushResetTime.
 */
package com.welmetix.welmetix.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.center.NotificationCenterTask;
import com.welmetix.welmetix.center.NotificationDetailsParser;
import com.welmetix.welmetix.center.NotificationsListActivity;
import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the notification list for this bid and device and caches the raw JSON in a file. It then
 * refreshes the shared list held by WelmeTixCore and pushes that list and an unread count to
 * any registered callbacks.
 */
public class NotificationCenter {

    /**
     * A bid of 0 makes the task skip the request entirely.
     */
    Context context;int bid;
    private String bidEncrypted,deviceId,subscriptionId,userId;

    /**
     * Persists between runs of the same instance; when the request is skipped, the task returns
     * whatever an earlier run left here, or null.
     */
    private JSONArray notificationArray = null;
    private WelmeTixCore core;
    private NotificationsListActivity listActivity;
    private NotificationCenterTask centerHelper;
    /**
     * Used for the write after a successful fetch, the read-back on IOException, and deletion
     * whenever the list is emptied.
     */
    private String notificationsFileName = "nv_push_notifications.txt";
    private AppUtils fileStorage;

    /**
     * Only stores the identifiers; nothing is fetched and no helpers exist until activate is
     * called.
     */
    public NotificationCenter(Context context, int bid, String bid_e, String subscriptionId, String android_id, String userID) {

        this.context = context;this.bid = bid;this.bidEncrypted = bid_e;
        this.deviceId = android_id;this.subscriptionId = subscriptionId;
        this.userId = userID;
    }

    @SuppressLint("ObsoleteSdkInt")
    public void activate(){

        Logger.log(Logger.LogLevel.INFO,"NV-NCA","Activate Center API !!!",0);
        // These are assigned here rather than in the constructor, so onPostExecute and
        // storeNotifications depend on activate having run first.
        core = WelmeTixCore.getInstance(context);
        listActivity = new NotificationsListActivity();
        centerHelper = new NotificationCenterTask();
        fileStorage = AppUtils.getInstance(context);
        NotificationsFetchTask apiAsync = new NotificationsFetchTask();
        // Same executor choice as elsewhere: parallel pool where available, plain execute on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            apiAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            apiAsync.execute();
        }
    }
    /**
     * Non-static inner task reading the outer identifiers, helpers and cache file name;
     * onPostExecute runs on the UI thread after doInBackground returns.
     */
    @SuppressLint("StaticFieldLeak")
    public class NotificationsFetchTask extends AsyncTask<Void, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(Void... voids) {

            // When either check fails, no request is made and the field is returned unchanged.
            if (bid != 0 && bidEncrypted != null) {

                HttpURLConnection conn = null;
                try {

                    // appendQueryParameter percent-encodes each value, so identifiers with
                    // reserved characters still form a valid query.
                    Uri.Builder builder = new Uri.Builder()
                            .scheme("https")
                            .authority("push.welmetix.com")
                            .path("mobile/api/notifications")
                            .appendQueryParameter("bid",bid + "")
                            .appendQueryParameter("bid_e", bidEncrypted)
                            .appendQueryParameter("subscriptionId", subscriptionId)
                            .appendQueryParameter("deviceID", deviceId)
                            .appendQueryParameter("userID", userId);

                    URL url = new URL(builder.build().toString());

                    // Open a connection
                    conn=(HttpURLConnection)url.openConnection();
                    // Timeouts are in milliseconds: 10 s to read, 15 s to connect.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    InputStream inputStream=conn.getInputStream();

                    // Read response and convert to String.
                    Reader reader = new InputStreamReader(inputStream, "UTF-8");
                    StringBuilder stringBuilder = new StringBuilder();
                    char[] buff=new char[256];
                    int len;

                    while ((len=reader.read(buff))!=-1){

                        stringBuilder.append(buff,0,len);
                    }
                    reader.close();

                    JSONObject jsonObject = new JSONObject(stringBuilder.toString());

                    try {

                        String status = jsonObject.getString("Authentication");
                        // Any other status, or success without a data key, leaves
                        // notificationArray as it was; the has check avoids a JSONException from
                        // getJSONArray.
                        if (status != null && status.equals("success")){

                            if(jsonObject.has("data")){

                                notificationArray = jsonObject.getJSONArray("data");

                            }
                        }
                    } catch (JSONException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-NCA", "Error1 = " + e, 0);
                    }

                } catch (IOException e) {
                    // getInputStream throws IOException for HTTP error statuses as well as for
                    // network failures. The cached list is then used again.
                    Logger.log(Logger.LogLevel.ERROR, "NV-NCA", "Error2 = " + e, 1);
                    notificationArray = fileStorage.readJsonArrayFile(context, notificationsFileName, 1);
                } catch (Exception e){
                    // Other failures, such as a response body that is not a JSON object, are
                    // logged without the cache fallback.
                    Logger.log(Logger.LogLevel.ERROR, "NV-NCA", "Error3 = " + e, 1);
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }

            return notificationArray;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        protected void onPostExecute(JSONArray notificationArray) {
            super.onPostExecute(notificationArray);


            // The open date is recorded in the device's default time zone at second precision, in
            // the same pattern later used to parse nv_ReadPushResetTime.
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String centerLastOpenDate=dateFormat.format(calendar.getTime());
            SharedPreferences.Editor centerEditor = context.getSharedPreferences("WelmeTix",Context.MODE_PRIVATE).edit();
            centerEditor.putString("nv_centerOpenDate", centerLastOpenDate);
            centerEditor.apply();

            // A second editor on the same preferences file; each apply queues its own write.
            SharedPreferences.Editor editor = context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE).edit();
            editor.putBoolean("hitNotificationsApi", false);
            editor.apply();

            // Null and empty arrays take identical paths: the list is cleared in place, the cache
            // is deleted, the count reports 0 and listeners get the emptied list.
            if (notificationArray != null) {

                if (notificationArray.length()!= 0){

                    storeNotifications(notificationArray);

                }else {

                    // Clearing in place means any other holder of this same list object also sees
                    // it empty.
                    clearList(core.notificationLists);
                    fileStorage.deleteFile(notificationsFileName);
                    if (listActivity.centerInterface!=null){listActivity.centerInterface.showNotifications(core.notificationLists);}
                    if (core.countInterface!=null){core.countInterface.getCount(0);}
                    if (centerHelper.callback!=null){centerHelper.callback.showNotifications(core.notificationLists);}

                }

            } else {

                clearList(core.notificationLists);
                fileStorage.deleteFile(notificationsFileName);
                if (listActivity.centerInterface!=null){listActivity.centerInterface.showNotifications(core.notificationLists);}
                if (core.countInterface!=null){core.countInterface.getCount(0);}
                if (centerHelper.callback!=null){centerHelper.callback.showNotifications(core.notificationLists);}

            }

        }

        @SuppressLint("SimpleDateFormat")
        private void storeNotifications(JSONArray notificationArray){

            // Deleting before writing keeps the cache equal to the latest response only.
            fileStorage.deleteFile(notificationsFileName);
            fileStorage.writeFile(notificationsFileName,notificationArray.toString());

            if (notificationArray != null && notificationArray.length() != 0) {

                Logger.log(Logger.LogLevel.INFO, "NV-NCA", "DetailsArrayList is not null, so clear the list and add new data.", 0);
                // The old list is emptied in place and then replaced, so earlier holders keep an
                // empty list while core gets the freshly parsed one.
                clearList(core.notificationLists);
                core.notificationLists = new ArrayList<>();
                NotificationDetailsParser detailsParser = new NotificationDetailsParser(context);
                core.notificationLists = detailsParser.parseNotifications(notificationArray, core.notificationLists);

            } else {

                clearList(core.notificationLists);
                Logger.log(Logger.LogLevel.WARN, "NV-NCA", "NotificationArray is null, so make detailsArrayList empty.", 0);
            }

            SharedPreferences mSharedPreferences = context.getSharedPreferences("WelmeTix",Context.MODE_PRIVATE);
            // An empty or missing reset time sends the count down the last branch, where every
            // notification counts as unread.
            String lastReadTime=mSharedPreferences.getString("nv_ReadPushResetTime","");
            if (lastReadTime!= null && !lastReadTime.isEmpty()) {

                if (core.notificationLists != null && !core.notificationLists.isEmpty()) {

                    SimpleDateFormat myFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date olddate = null;
                    try {
                        // If parsing fails, olddate stays null and is still passed to the
                        // difference calculation.
                        olddate=myFormat.parse(lastReadTime);
                    } catch (ParseException e) {

                        Logger.log(Logger.LogLevel.ERROR, "NV-NCA", "Error34 = " + e, 0);

                    }
                    Date newDate = null;
                    int newCount = 0;

                    // Count notifications sent after the last read reset time
                    for (int i = 0; i < core.notificationLists.size(); i++) {

                        String notificationSentDate = core.notificationLists.get(i).sendTime;

                        if (notificationSentDate != null && !notificationSentDate.equals("null") && !notificationSentDate.isEmpty()){

                            try {
                                // On a parse failure, newDate keeps the previous iteration's
                                // value, or null on the first item.
                                newDate=myFormat.parse(notificationSentDate);
                            } catch (ParseException e) {

                                Logger.log(Logger.LogLevel.ERROR, "NV-NCA", "Error35 = " + e, 0);

                            }
                        } else {

                            // A missing or literal "null" send time is replaced with the current
                            // time, formatted and parsed again to drop milliseconds, so
                            // 12:00:00.750 becomes 12:00:00.
                            try {
                                Calendar calendar=Calendar.getInstance();
                                String date=myFormat.format(calendar.getTime());
                                newDate=myFormat.parse(date);
                            } catch (ParseException e) {

                                Logger.log(Logger.LogLevel.ERROR, "NV-NCA", "Error36 = " + e, 0);
                            }
                        }

                        // A negative difference counts the notification as new; for example, if
                        // two of three items give a negative difference, newCount ends at 2.
                        long diff = DateUtils.getDifferenceMillis(olddate, newDate);
                        if (diff < 0) {

                            System.out.println("new notifications arrived...");
                            newCount = newCount + 1;
                        } else {

                            System.out.println("no new notifications arrived...");
                            newCount = newCount + 0;

                        }
                    }
                    if (core.countInterface != null) {
                        core.countInterface.getCount(newCount);
                    }
                } else {

                    if (core.countInterface != null) {
                        core.countInterface.getCount(0);
                    }
                }
            } else {

                if (core.countInterface != null) {
                    // With no reset time, the full list size is reported; for example, 5 parsed
                    // notifications give a count of 5.
                    core.countInterface.getCount(core.notificationLists.size());
                }
            }
            // Callbacks receive the list object now held by core itself.
            if (listActivity.centerInterface!=null){listActivity.centerInterface.showNotifications(core.notificationLists);}
            if (centerHelper.callback!=null){centerHelper.callback.showNotifications(core.notificationLists);}

        }

        /**
         * Null-safe, in-place clear; the list object itself is kept, not replaced.
         */
        private void clearList(ArrayList<NotificationsListDetails> detailsList){
            if (detailsList!=null){detailsList.clear();}
        }
    }

}
