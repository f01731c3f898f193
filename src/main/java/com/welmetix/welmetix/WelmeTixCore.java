/*
 * Serves as the SDK's single entry point: getInstance records the caller's context, and the
 * overridden API methods hand each public call to helper classes for settings, tokens, events,
 * in-app messages, geofences, chat bots and the notification center. Startup comes in two steps:
 * initPushService stores FirstCall as true, and initDeviceRegistration runs its setup only while
 * the FirstCall preference it reads is true, then writes it false. That setup fills the static
 * brand id, session id and notification collections that later calls read, so several methods
 * assume getInstance and the setup have already run. Preferences read here come from the private
 * "WelmeTix" store.
 */
package com.welmetix.welmetix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.view.View;

import com.welmetix.welmetix.advertising.AdvertisingIdFetcher;
import com.welmetix.welmetix.badge.BadgeUpdater;
import com.welmetix.welmetix.bot.BotInfo;
import com.welmetix.welmetix.bot.NotifyChatBotActivity;
import com.welmetix.welmetix.center.CenterNotificationLoader;
import com.welmetix.welmetix.center.NotificationCenterTask;
import com.welmetix.welmetix.center.NotificationsListActivity;
import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.center.PushResetUpdater;
import com.welmetix.welmetix.geofence.GeofencePushBlocker;
import com.welmetix.welmetix.geofence.GeofenceRegistrar;
import com.welmetix.welmetix.geofence.LocationFetcher;
import com.welmetix.welmetix.inapp.InAppNotificationManager;
import com.welmetix.welmetix.inapp.PopupConfig;
import com.welmetix.welmetix.interfaces.NotificationCountInterface;
import com.welmetix.welmetix.interfaces.NotificationListDetailsCallback;
import com.welmetix.welmetix.internal.BrandConfig;
import com.welmetix.welmetix.internal.DetailsSerializer;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.NetworkUtils;
import com.welmetix.welmetix.internal.PrefsHelper;
import com.welmetix.welmetix.internal.SessionUtils;
import com.welmetix.welmetix.internal.StoredListManager;
import com.welmetix.welmetix.network.ClickIdChecker;
import com.welmetix.welmetix.network.PushScheduler;
import com.welmetix.welmetix.network.SettingsFetchTask;
import com.welmetix.welmetix.network.StopPushApi;
import com.welmetix.welmetix.network.TokenRegistrar;
import com.welmetix.welmetix.network.UserDataApi;
import com.welmetix.welmetix.push.AutoStartHelper;
import com.welmetix.welmetix.push.PushIntentService;
import com.welmetix.welmetix.tracking.AppLaunchTracker;
import com.welmetix.welmetix.tracking.EventTracker;
import com.welmetix.welmetix.utils.Constants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelmeTixCore extends WelmeTixApi {

    /**
     * Shared handler bound to the main looper; stopNotification clears every callback and message
     * queued on it.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly and read with contextRef.get() without null checks, so the context passed to
     * getInstance must still be alive when the other methods run.
     */
    private WeakReference<Context> contextRef;
    public static String clickedPushNid = null;
    /**
     * Set by getNotificationCount so that the count result can reach the caller after the update
     * runs.
     */
    public static NotificationCountInterface countInterface;
    /**
     * Stays null until initDeviceRegistration's setup block creates it and loads stored center
     * notifications into it.
     */
    public static ArrayList<NotificationsListDetails> notificationLists;
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    public static String sessionId;
    /**
     * Views that stopNotification hides; null until the setup block creates the list.
     */
    public static ArrayList<View> notificationViews;
    public static JSONArray offlineNotifications;
    public static JSONArray pendingCache;
    static int sessionTimeout;
    public static Boolean analyticsEnabled = false;
    public static ArrayList<BotInfo> chatBots = new ArrayList<>();
    public static boolean dismissRequested = false;
    public static int brandId;
    private String encryptedBrandId;
    /**
     * Listener registered by getNotificationDataListener and used by deliverNotificationData.
     */
    private static NotificationListDetailsCallback listCallback;
    @SuppressLint("StaticFieldLeak")
    private static WelmeTixCore instance;

    /**
     * Creates the instance lazily on first use and then reuses it; each call replaces both the
     * weak context and the static appContext, so the latest caller's context wins.
     */
    public static WelmeTixCore getInstance(Context context) {
        if(instance==null) {
            instance = new WelmeTixCore();
        }
        instance.contextRef = new WeakReference<>(context);
        appContext=context;
        return instance;
    }

    /**
     * Sets maxTimes to 0 on every PopupConfig stored under "NotificationLists" and writes the list
     * back. A null list is left alone, and any error is only logged.
     */
    private void resetNotificationLists(){
        try {
            StoredListManager listDataMgr = new StoredListManager(contextRef.get());
            ArrayList<PopupConfig> detailsArrayList = listDataMgr.loadList("NotificationLists");
            if (detailsArrayList != null) {
                for (int i = 0; i < detailsArrayList.size(); i++) {
                    detailsArrayList.get(i).maxTimes = 0;
                    listDataMgr.saveList(detailsArrayList, "NotificationLists");
                }
            }
        }catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Error3 = " + e, 0);
        }
    }

    private void initializeApi(){
        Logger.log(Logger.LogLevel.VERBOSE,"NV-API-Core","InitializeAPI!!!!",2);
        // Runs the settings fetch on the shared thread pool, so it can overlap the other tasks
        // this setup starts.
        SettingsFetchTask settingsFetchTask = new SettingsFetchTask(contextRef.get(),getPrefs(contextRef.get()));
        settingsFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears both the stored badge_count and the launcher badge itself.
     */
    private void resetBadgeCount() {
        SharedPreferences pref = getPrefs(contextRef.get());
        SharedPreferences.Editor settings = pref.edit();
        settings.putInt("badge_count", 0);
        settings.apply();
        BadgeUpdater.resetBadgeCount(contextRef.get());
    }

    /**
     * Forwards a notification list to the listener from getNotificationDataListener; with no
     * listener the data is dropped.
     */
    public static void deliverNotificationData(JSONArray notificationListResponse){
        if (listCallback!=null) {
            listCallback.getNotificationData(notificationListResponse);
        }

    }

    private void runInitialSync() {
        ClickIdChecker clickIdChecker = new ClickIdChecker(getPrefs(contextRef.get()), contextRef.get());
        clickIdChecker.checkClickId();
    }

    private void clearAnalyticsId() {
        SharedPreferences.Editor editor = getPrefs(contextRef.get()).edit();
        // Putting null through SharedPreferences.Editor has the same effect as removing the key.
        editor.putString("nv_anal_id", null);
        editor.apply();
    }

    /**
     * Copies nv_install_source into nv_source and deletes the old key in one edit; nothing is
     * written when no install source is stored.
     */
    private void moveInstallSource() {
        SharedPreferences.Editor editor = getPrefs(contextRef.get()).edit();
        String source = getPrefs(contextRef.get()).getString("nv_install_source",null);
        if (source != null) {
            editor.putString("nv_source", source);
            editor.remove("nv_install_source");
            editor.apply();
        }
    }

    private void clearNvSource(){
        PrefsHelper prefs = new PrefsHelper(contextRef.get());
        prefs.put("nv_source",null);
    }

    /**
     * Overwrites SessionEventsList with the serialized form of an empty list. If serialization
     * throws, the editor is applied with no changes.
     */
    private void clearSessionEvents() {
        SharedPreferences.Editor editor = getPrefs(contextRef.get()).edit();
        ArrayList<PopupConfig> detailsArrayList = new ArrayList<>();
        try {
            String jsonData = DetailsSerializer.serialize(detailsArrayList);
            editor.putString("SessionEventsList", jsonData);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Error6 = " + e, 0);
        }
        editor.apply();
    }

    private void fetchSenderId(){
        Logger.log(Logger.LogLevel.INFO,"NV-API-Core","GetSenderID NV", 1);
        TokenRegistrar tokenRegistrar = new TokenRegistrar(contextRef.get(),getPrefs(contextRef.get()));
        tokenRegistrar.register(false);
    }

    private void fetchGaId(){
        Logger.log(Logger.LogLevel.INFO,"NV-API-Core","InGaid!!!!!!",1);
        AdvertisingIdFetcher advertisingIdFetcher = new AdvertisingIdFetcher(contextRef.get(),getPrefs(contextRef.get()));
        advertisingIdFetcher.fetchAdvertisingId();
    }

    private void startUpdateService(){
            // Any exception here propagates to initDeviceRegistration's catch, so the steps after
            // it in the setup block are skipped.
            Intent updateIntent = new Intent(contextRef.get(), CheckUpdateService.class);
            contextRef.get().startService(updateIntent);
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
    }

    public static Context getAppContext(){
        return appContext;
    }

    /**
     * Marks FirstCall true so that the next initDeviceRegistration call performs its full setup.
     */
    @Override
    void initPushService(){
        try {
            PrefsHelper prefsHelper = new PrefsHelper(contextRef.get());
            prefsHelper.put("FirstCall", true);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Error1 = " + e, 0);
        }
    }

    @Override
    void initDeviceRegistration(){
        SdkVersionLogger.logVersion();
        try {
            SharedPreferences prefs = getPrefs(contextRef.get());
            // A missing FirstCall key reads as true, so the setup also runs on a fresh install.
            boolean firstCall = prefs.getBoolean("FirstCall", true);
            Logger.log(Logger.LogLevel.INFO,"NV-API-Core","First Call NV "+firstCall, 1);
            if (firstCall) {
                BrandConfig brandConfig = new BrandConfig(contextRef.get());
                brandId = brandConfig.getBrandId();
                encryptedBrandId = brandConfig.getEncryptedBrandId();
                sessionTimeout = brandConfig.getSessionTimeout();
                // The manifest's debuggable bit picks the mode: a debuggable build has
                // FLAG_DEBUGGABLE set, so the AND is nonzero and "debug" is stored; otherwise
                // "live".
                boolean debugMode = (contextRef.get().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                SharedPreferences.Editor edit = getPrefs(contextRef.get()).edit();
                // FirstCall is cleared before the brand check below, so setup is not retried on
                // later calls even when the brand id turns out to be 0 or the encrypted id is
                // empty.
                edit.putBoolean("FirstCall", false);
                edit.putBoolean("ClickIdCheck", false);
                if (debugMode) {
                    edit.putString("mode", "debug");
                    Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "Mode--> NV debug", 0);
                } else {
                    edit.putString("mode", "live");
                    Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "Mode--> NV live", 1);
                }
                edit.apply();
                resetNotificationLists();
                clearSessionEvents();
                clearAnalyticsId();
                clearNvSource();
                resetBadgeCount();
                Logger.log(Logger.LogLevel.INFO,"NV-API-Core","NV Brand ID = "+brandId, 1);
                // Everything below needs a valid brand: a brandId of 0 or an empty encrypted id
                // leaves the static collections null and skips session start, token registration
                // and the launch event.
                if (brandId != 0 && !TextUtils.isEmpty(encryptedBrandId)) {
                    notificationViews = new ArrayList<>();
                    offlineNotifications = new JSONArray();
                    pendingCache = new JSONArray();
                    SharedPreferences.Editor settings = prefs.edit();
                    settings.putInt("bid", brandId);
                    settings.putString("bid_e", encryptedBrandId);
                    settings.putBoolean("hitNotificationsApi", true);
                    settings.apply();
                    notificationLists = new ArrayList<>();
                    CenterNotificationLoader listDataMgr = new CenterNotificationLoader(contextRef.get());
                    listDataMgr.loadNotifications(notificationLists);
                    // Increments the launch counter, e.g. a stored 4 becomes 5; a missing value
                    // counts as 0, giving 1.
                    int appLaunches = prefs.getInt("app_launches", 0);
                    settings.putInt("app_launches", appLaunches + 1);
                    settings.apply();
                    String gAid = getPrefs(contextRef.get()).getString("G_A_ID", null);
                    // The advertising id is fetched only while G_A_ID is not yet stored.
                    if (gAid==null) {
                        fetchGaId();
                    }
                    String deviceId = getPrefs(contextRef.get()).getString("ANDROID_ID", null);
                    // A stored ANDROID_ID is preferred; otherwise the id comes from SessionUtils,
                    // and either value seeds the new session id.
                    if (deviceId==null) {
                        deviceId = SessionUtils.getDeviceId(contextRef.get());
                    } else {
                        Logger.log(Logger.LogLevel.INFO,"NV-API-Core","DeviceID = "+deviceId, 1);
                    }
                    sessionId = SessionUtils.generateSessionId(deviceId);
                    Logger.log(Logger.LogLevel.INFO,"NV-API-Core","SessionID = "+sessionId, 1);
                    Logger.log(Logger.LogLevel.INFO,"NV-API-Core","<<NV-New-Session-Started>>", 1);
                    // Runs after clearNvSource so that a pending install source survives the
                    // reset. Swapping the two would erase the value just promoted to nv_source.
                    moveInstallSource();
                    runInitialSync();
                    startUpdateService();
                    initializeApi();
                    fetchSenderId();
                    AppLaunchTracker appLaunchEvent = AppLaunchTracker.create(contextRef.get());
                    appLaunchEvent.sendAppLaunchEvent();
                }
            }
            } catch (Exception e){
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Error2 = " + e, 0, new JSONObject());
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void getNotificationCount(NotificationCountInterface notificationCountInterface) {
        Logger.log(Logger.LogLevel.INFO,"NV-API-Core","Fetch Unread Count for Push Notification.",1);
        // Stores the callback statically before the update so a later count result has somewhere
        // to go; notificationLists is still null if setup has not run.
        countInterface = notificationCountInterface;
        PushResetUpdater updater = new PushResetUpdater(contextRef.get());
        updater.updateCount(notificationLists);
    }

    @Override
    public void fetchGeofence() {
        Logger.log(Logger.LogLevel.VERBOSE,"NV-API-Core","Fetching Geofence Data !!",1);
        LocationFetcher nvLocationServices = new LocationFetcher(contextRef.get());
        boolean gfPerm = nvLocationServices.checkLocationPermission();
        // The registrar is only created once location permission is granted; nothing is called on
        // it afterwards, so whatever it does must start in its constructor.
        if (gfPerm) {
                new GeofenceRegistrar(contextRef.get(), getPrefs(contextRef.get()));
        }
    }

    @Override
    public void showNotifications(int dismiss){
        Intent intent = new Intent(contextRef.get(), NotificationsListActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not
        // an Activity.
        if (Constants.defaultEnabled) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("dismiss", dismiss);
        contextRef.get().startActivity(intent);
        // Recorded only after the activity is started, for this opening of the list.
        dismissRequested = dismiss==1;
    }

    @Override
    public void getNotificationDataListener(NotificationListDetailsCallback listener,int dismiss){
        // Replaces any earlier listener, so only the most recent caller gets the data through
        // deliverNotificationData.
        listCallback = listener;
        // A bare intent used only to carry the dismiss value into the center task.
        Intent intent = new Intent();
        intent.putExtra("dismiss", dismiss);
        NotificationCenterTask centerTask = new NotificationCenterTask(contextRef.get(),intent);
        centerTask.execute();
    }

    @Override
    public void parseDeepLink(Uri data) {
        Logger.log(Logger.LogLevel.INFO,"NV-API-Core","Deep Link, values,\n" +
                " URL = " + data, 1);
        SharedPreferences pref = getPrefs(contextRef.get());
        SharedPreferences.Editor settings = pref.edit();
        // A null Uri is only logged; otherwise a non-empty nv_anal_id query value is kept as
        // install_nv_anal_id, and an absent or empty one changes nothing.
        if (data != null) {
            String anal_id = data.getQueryParameter("nv_anal_id");
            if (!TextUtils.isEmpty(anal_id)) {
                settings.putString("install_nv_anal_id", anal_id);
                settings.apply();
            }
        }
    }

    @Override
    public void scheduleNotification(String nid, String tag, String time, String title, String message, String contentUrl, String icon) {
        Logger.log(Logger.LogLevel.INFO,"NV-API-Core","Schedule Notification with Values,\n" +
                " Nid = "+nid+"\nTag = "+tag+"\nTime = "+time+"" +
                "\nTitle = "+title+"\nMessage = "+message+"" +
                "\nUrl = "+contentUrl+"\nIcon = "+icon, 2);
        // PushScheduler takes the values in a different order than this method (title, message,
        // tag, url, time, icon, then nid), so keep them aligned when editing either side.
        PushScheduler scheduler = new PushScheduler(contextRef.get(),getPrefs(contextRef.get()), title, message, tag, contentUrl, time, icon,nid);
        scheduler.activate();
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void event(String eventName, JSONObject attributes, String ltv, String eventScope) {
        Logger.log(Logger.LogLevel.INFO,"NV-API-Core","event name " + eventName + ", ltv " + ltv, 1);
        // Empty or null event names are rejected with a log; attributes, ltv and scope are passed
        // through without checks.
        if (eventName != null && !eventName.isEmpty()) {
            EventTracker eventTracker = new EventTracker(contextRef.get());
            eventTracker.trackEvent(eventName, attributes, ltv, eventScope);
        } else {
            Logger.log(Logger.LogLevel.ERROR, "NV-API-Core", "Please check for EventName, it shouldn't be NULL/Empty.",1);
        }
    }

    @Override
    public void show(JSONObject values, JSONObject customData, String screen) {
        Logger.log(Logger.LogLevel.INFO,"NV-API-Core","InShow!!!!!!",1);
        // While offline the request is only logged and dropped, not queued for later.
        if(NetworkUtils.isConnected(contextRef.get())) {
            InAppNotificationManager inAppNotificationManager = new InAppNotificationManager(contextRef.get(), getPrefs(contextRef.get()),values,customData, screen);
            inAppNotificationManager.startFetch();
        }else {
            Logger.log(Logger.LogLevel.INFO,"NV-API-Core","*****DEVICE IS OFFLINE*****", 0);
        }
    }

    @Override
    public void stopNotification() {
        // Passing a null token removes every pending callback and message on the shared main
        // handler, not only the ones this class posted.
        mainHandler.removeCallbacksAndMessages(null);
        if (notificationViews!=null && notificationViews.size()>0){
            for (int p=0;p<notificationViews.size();p++){
                notificationViews.get(p).setVisibility(View.GONE);
            }
        }
    }

    void sendInstallEvent(){
        PrefsHelper prefs = new PrefsHelper(contextRef.get());
        // A missing isFirstLaunch key counts as true; the flag is written false before the event
        // is sent, so the install event is attempted at most once even if sending fails.
        boolean firstLaunch = prefs.getPreferences().getBoolean("isFirstLaunch",true);
        if (firstLaunch) {
            prefs.put("isFirstLaunch",false);
            EventTracker eventTracker = new EventTracker(contextRef.get());
            eventTracker.sendEventToServer("install",null,true);
        }
    }

    @Override
    public void userIdentifier(String userId,JSONObject attributes) {
        Logger.log(Logger.LogLevel.INFO,"NV-API-Core","Set UserID, values:\nID = " + userId+"\nAttributes = "+ attributes, 1);
        // Identification works only while analyticsEnabled is true; it starts out false.
        if (analyticsEnabled) {
            SharedPreferences prefs = getPrefs(contextRef.get());
            if (userId != null && !userId.isEmpty()) {
                // Concatenating with "" turns the attributes into their JSON text; a null
                // attributes object becomes the string "null".
                UserDataApi dataApi = new UserDataApi(contextRef.get(),prefs,userId,attributes+"");
                dataApi.syncUser();
            } else {
                Logger.log(Logger.LogLevel.ERROR,"NV-API-Core","Please check, UserID shouldn't be NULL/Empty.", 1);
            }
            }else {
            Logger.log(Logger.LogLevel.ERROR,"NV-API-Core","Found Analytics/Events Status is InActive.", 1);
        }
    }

    @Override
    public void stopPushNotification(Boolean isPushStop) {
        Logger.log(Logger.LogLevel.INFO,"NV-API-Core","Stop receiving Push Notification, set to " + isPushStop, 0);
        // Maps the flag to the API status: true gives 1, false gives 0. A null argument throws on
        // unboxing.
        int status = isPushStop ? 1 : 0;
        // encryptedBrandId is only set by the setup block, so before setup this request is skipped
        // without any log.
        if (brandId != 0 && !TextUtils.isEmpty(encryptedBrandId)) {
            Logger.log(Logger.LogLevel.INFO, "NV-API-Core", "SPN Api activated.", 0);
            StopPushApi stopPushApi = new StopPushApi(contextRef.get(), status, getPrefs(contextRef.get()));
            stopPushApi.execute();
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void stopGeofencePushforDateTime(String date, int hours) {
        Logger.log(Logger.LogLevel.INFO,"NV-API-Core","StopGeoPush, Values: "+"Date = "+date+"\nHours = "+hours,0);
        // A null or empty date is ignored; hours is passed on without range checks.
        if (date!=null && !date.isEmpty()) {
            new GeofencePushBlocker(contextRef.get()).blockGeofencePush(date,hours);
        }}

    @Override
    public void getNV_FCMPayload(Intent intent) {
        try {
            // JobIntentService requires every enqueue for the same service class to use the same
            // job id, so this value must match any other enqueue of PushIntentService.
            JobIntentService.enqueueWork(contextRef.get(), PushIntentService.class, 557890, intent);
        }catch (Throwable th){
            Logger.log(Logger.LogLevel.ERROR,"NV-API-Core","Error7 = " + th, 1,new JSONObject());
        }
    }

    @Override
    public Boolean isPayloadFromNvPlatform(Intent intent) {
        Logger.log(Logger.LogLevel.INFO,"NV-API-Core","Checking for Payload...", 2);
        boolean keyExists = false;
        try {
            // Returns true only when the nv_source extra is the string "1": "01", a missing key or
            // a value stored as a non-string (for which Bundle.getString gives null) all yield
            // false. A null intent throws inside the try and also yields false.
            if (intent.getExtras() != null) {
                if (intent.hasExtra("nv_source")) {
                    String nvSource = intent.getExtras().getString("nv_source");
                    if (nvSource != null) {
                        keyExists = nvSource.equals("1");
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR,"NV-API-Core","Error8 = " + e, 1,new JSONObject());
        }
        return keyExists;
    }

    @Override
    public void setAutoStartPermission(Context ctx) {
        Logger.log(Logger.LogLevel.INFO,"NV-API-Core","Checking for AutoStart Permission...", 0);
        try {
            // A null argument falls back to the static appContext from the last getInstance call.
            if (ctx!=null) {
                AutoStartHelper.getInstance(ctx).checkAutoStart();
            }else {
                AutoStartHelper.getInstance(appContext).checkAutoStart();
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR,"NV-API-Core","Error9 = " + e, 0);
        }
    }

    @Override
    public JSONObject getClickInfoCP() {
        JSONObject data = null;
        try {
            PrefsHelper prefsHelper = new PrefsHelper(appContext);
            // Click data is handed out once per signal: the flag is cleared after a successful
            // parse. If parsing throws, the error is swallowed, the flag stays set and null is
            // returned.
            boolean exists = prefsHelper.getPreferences().getBoolean(Constants.clickSignal, false);
            if (exists) {
                String stringClickData = prefsHelper.getPreferences().getString(Constants.clickData, "");
                data = new JSONObject(stringClickData);
                prefsHelper.put(Constants.clickSignal,false);
            }
        }catch (Exception ignored){}
        return data;
    }

    @Override
    public void startChatBot() {
        try {
        // Unlike showNotifications, no NEW_TASK flag is added here, so a failure to start the
        // activity only logs a message.
        Intent botIntent = new Intent(contextRef.get(), NotifyChatBotActivity.class);
        contextRef.get().startActivity(botIntent);
        }catch (Exception ignored){
            Logger.log(Logger.LogLevel.ERROR,"NV-API-Core","ChatBot UI is currently unavailable!!", 0);
        }
    }

}
