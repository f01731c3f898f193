/*
 * Tests geofence registration, geofence transition notifications and the chat bot screen under
 * Robolectric. Tests begin with settingsApplied, which waits for the start's settings fetch to
 * write the geofence file and then resets StubBackend so stat counts start at zero. Transition
 * intents are built in Play services' own parcel format and delivered to
 * GeofenceTransitionsIntentService through ServiceController. Results are read from the shadow
 * NotificationManager, the views stats StubBackend recorded, and log lines under the NV-FGD tag,
 * since Play services cannot connect here. Several tests replace the stub's push or bot payload
 * and rerun SettingsFetchTask before acting.
 */
package com.welmetix.welmetix;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.welmetix.stub.StubBackend;
import com.welmetix.welmetix.bot.NotifyChatBotActivity;
import com.welmetix.welmetix.geofence.GeofenceRegistrar;
import com.welmetix.welmetix.geofence.GeofenceTransitionsIntentService;
import com.welmetix.welmetix.network.SettingsFetchTask;
import com.welmetix.welmetix.push.crousel.UpdateCrouselPN;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class GeofenceBotTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The start's settings fetch has applied every section, geofence file included; stats start afresh. */
    private void settingsApplied() {
        // IsStopServerLogs and the geofence file are both written by the settings fetch, so
        // together they show its sections were applied.
        Wait.until("settings applied", () -> prefs.contains("IsStopServerLogs")
                && new File(app.getFilesDir(), "nv_geofence_101.txt").exists());
        // Resetting after the fetch leaves only stats caused by the test itself.
        StubBackend.reset();
    }

    /** What Play services sends the transitions PendingIntent, built with its own classes. */
    private static Intent transition(int transition, String requestId) {
        // Geofence.Builder.build() refuses a geofence without a region or expiration, and one with
        // a dwell transition but no loitering delay, so all three are set for every transition
        // type.
        Geofence geofence = new Geofence.Builder().setRequestId(requestId).setLoiteringDelay(0)
                .setCircularRegion(28.6139, 77.2090, 300).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transition).build();
        // The geofence is marshalled to bytes and wrapped in a list because that is the layout
        // Play services uses for the geofence list extra of this intent.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeofenceTransitionsIntentService.class);
        // The transition type goes in its own extra beside the list, under the key Play services
        // uses.
        intent.putExtra("com.google.android.location.intent.extra.transition", transition);
        intent.putExtra("com.google.android.location.intent.extra.geofence_list", list);
        return intent;
    }

    private static ServiceController<GeofenceTransitionsIntentService> start(Intent intent) {
        // Start id 1 is delivered here; callers pass the same id to handled() when waiting on this
        // start.
        ServiceController<GeofenceTransitionsIntentService> c = Robolectric.buildService(GeofenceTransitionsIntentService.class, intent).create();
        c.startCommand(0, 1);
        return c;
    }

    /** Runs once onHandleIntent has returned (IntentService then stops itself with that start id). */
    private static void handled(ServiceController<GeofenceTransitionsIntentService> c, int startId) {
        // stopSelf with the start id shows that intent was fully processed, even when it posted
        // nothing.
        Wait.until("intent handled", () -> shadowOf(c.get()).getStopSelfId() == startId);
    }

    /**
     * Counts views stats for the nid that carry the expected host value; other stat types and
     * notifications are ignored.
     */
    private static int views(String nid) {
        JSONArray stats = StubBackend.records("stats");
        int n = 0;
        for (int i = 0; i < stats.length(); i++) {
            JSONObject s = stats.optJSONObject(i);
            if (nid.equals(s.optString("notificationID")) && "views".equals(s.optString("type"))
                    && "push.service.example".equals(s.optString("host")))
                n++;
        }
        return n;
    }

    /**
     * Matches by substring across all log lines of the tag, so a partial message is enough.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text))
                return true;
        return false;
    }

    // ---- job 20: fetchGeofence -> GeofenceRegistrar -> Play services (host) ----

    @Test
    public void fetchGeofenceBuildsTheRequestsAndHandsThemToPlayServices() {
        settingsApplied();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing the log means only lines from this test's calls can match.
        ShadowLog.clear();

        WelmeTixApi.getInstance(app).fetchGeofence();
        // The real client finds no Play services here and reports a failed connection.
        Wait.until("connection failed", () -> logged("NV-FGD", "Connection Failed"));

        // What the registrar does once Play services reports it connected.
        new GeofenceRegistrar(app, prefs).onConnected(null);
        // Calling add on a client that never connected throws IllegalStateException, which the
        // registrar logs as Error7; seeing it proves the add call was made.
        Wait.until("add call made", () -> logged("NV-FGD", "Error7 = java.lang.IllegalStateException: GoogleApiClient is not connected yet."));
        // Ids are the nid, "-nv-" and the entry's position in the stored list: 7001 is entry 0,
        // transition type 1 (enter), with the file's 300 m circle.
        assertTrue(logged("NV-FGD", "[Geofence[CIRCLE id:7001-nv-0 transitions:1 28.613900, 77.209000 300m"));
        Intent toService = new Intent(app, GeofenceTransitionsIntentService.class);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a non-null result
        // shows the registrar created the service intent with request code 0.
        assertNotNull(PendingIntent.getService(app, 0, toService, PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void withoutFineLocationNothingIsRegistered() {
        settingsApplied();
        ShadowLog.clear();
        // Without fine location no client is built, so no GoogleApiClient line appears.
        WelmeTixApi.getInstance(app).fetchGeofence();
        assertFalse(logged("NV-FGD", "GoogleApiClient"));

        // Permission gone by the time Play services connects: the request is built but not added.
        new GeofenceRegistrar(app, prefs).onConnected(null);
        // The mGeofenceList line shows the request was built even without the permission.
        Wait.until("request built", () -> logged("NV-FGD", "mGeofenceList"));
        Wait.idle(300);
        // No Error7 after the pause means the add call was never made.
        assertFalse(logged("NV-FGD", "Error7"));
    }

    @Test
    public void aNewProcessAddsOnThePendingIntentWhoseCodeItStores() throws Exception {
        settingsApplied();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An earlier process stored its code; this one starts with the registrar's static afresh.
        prefs.edit().putInt("nv_mTimeStamp", 4242).commit();
        // firstRun is reset through reflection to mimic a fresh process, where the static starts
        // true again.
        Field firstRun = GeofenceRegistrar.class.getDeclaredField("firstRun");
        firstRun.setAccessible(true);
        firstRun.set(null, true);
        ShadowLog.clear();

        new GeofenceRegistrar(app, prefs).onConnected(null);
        Wait.until("add call made", () -> logged("NV-FGD", "Error7"));
        int stored = prefs.getInt("nv_mTimeStamp", 0);
        // A first run in the process stores a new code in place of the old 4242.
        assertNotEquals(4242, stored);
        // The next removal reads the stored code: the adds went to that same PendingIntent.
        Intent toService = new Intent(app, GeofenceTransitionsIntentService.class);
        // A PendingIntent exists under the newly stored code, so adds and the next removal use the
        // same request code.
        assertNotNull(PendingIntent.getService(app, stored, toService, PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void anEntryWithoutAGeofenceIsSkippedAndTheNextOneAdded() throws Exception {
        settingsApplied();
        JSONObject push = seedPush();
        // 7005 is a full entry; 7006 has no geo_radius and must be skipped without stopping the
        // entries after it.
        JSONArray geofences = new JSONArray()
                .put(new JSONObject().put("nid", "7005").put("geo_lattitude", "12.9716").put("geo_longitude", "77.5946").put("geo_radius", "250").put("geo_action", "2"))
                .put(new JSONObject().put("nid", "7006").put("geo_lattitude", "12.9716").put("geo_longitude", "77.5946").put("geo_action", "0"));
        // The seed's own entries follow the two new ones, which pushes 7001 from position 0 to 2.
        for (int i = 0; i < push.getJSONArray("geofence").length(); i++)
            geofences.put(push.getJSONArray("geofence").get(i));
        StubBackend.set("push", push.put("geofence", geofences).toString());
        new SettingsFetchTask(app, prefs).execute();
        // The file containing 7006 shows the new list replaced the old one.
        Wait.until("four geofences stored", () -> new String(Files.readAllBytes(new File(app.getFilesDir(), "nv_geofence_101.txt").toPath())).contains("7006"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLog.clear();

        new GeofenceRegistrar(app, prefs).onConnected(null);
        Wait.until("add call made", () -> logged("NV-FGD", "Error7"));
        assertTrue(logged("NV-FGD", "Error7 = java.lang.IllegalStateException: GoogleApiClient is not connected yet."));
        // 7001 is still registered after the skip, and its id 7001-nv-2 shows the index counts
        // positions in the file, skipped ones included.
        assertTrue(logged("NV-FGD", "[Geofence[CIRCLE id:7001-nv-2 transitions:1 28.613900, 77.209000 300m"));
    }

    @Test
    public void aLocationFixEndsTheUpdatesTheSettingsFetchRequested() {
        settingsApplied();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // An enabled GPS provider lets the settings fetch request location updates.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        new SettingsFetchTask(app, prefs).execute();
        // The check runs right after execute(), with no wait, so the updates must already be
        // requested by then.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.6139);
        fix.setLongitude(77.2090);
        // One fix is enough: the listener must be removed once it arrives.
        shadowOf(lm).simulateLocation(fix);
        Wait.idle(300);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    // ---- jobs 21 and 22: the transition service ----

    @Test
    public void enterPostsTheGeofencePushAndCountsTheView() {
        settingsApplied();
        // 7001-nv-0 resolves to the first stored entry, whose nid becomes the notification id
        // under the tag "geo".
        start(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "7001-nv-0"));
        Wait.until("notification", () -> shadowOf(nm).getNotification("geo", 7001) != null);
        Notification n = shadowOf(nm).getNotification("geo", 7001);
        assertEquals("You are near our Connaught Place store", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Drop in today for 20% off.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent carries the push's target url as an extra.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("https://app.example/store/cp", tap.getStringExtra("url"));
        Wait.until("views stat", () -> views("7001") == 1);
    }

    @Test
    public void exitPostsTheRichPushAndDwellNothing() {
        settingsApplied();
        ServiceController<GeofenceTransitionsIntentService> dwell = start(transition(Geofence.GEOFENCE_TRANSITION_DWELL, "7002-nv-1"));
        // Waiting for the dwell intent to finish before sending exit ensures the later count of 1
        // covers both intents.
        handled(dwell, 1);

        start(transition(Geofence.GEOFENCE_TRANSITION_EXIT, "7002-nv-1"));
        Wait.until("notification", () -> shadowOf(nm).getNotification("geo", 7002) != null);
        Notification n = shadowOf(nm).getNotification("geo", 7002);
        // A big picture in the extras shows the exit posted the rich push.
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // Only the exit notification exists, so dwell posted nothing.
        assertEquals(1, shadowOf(nm).size());
        Wait.until("views stat", () -> views("7002") == 1);
    }

    private static JSONObject seedPush() throws Exception {
        // The stub.data system property can point at another data file; the push section of that
        // JSON is what tests edit and serve back.
        String path = System.getProperty("stub.data", "stubs/backend/data/brand.json");
        return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8")).getJSONObject("push");
    }

    @Test
    public void carouselPushKeepsTheGeofenceFile() throws Exception {
        settingsApplied();
        JSONObject push = seedPush();
        // Entry of type 3 with a two-page crousel array; each page has k, v (target url) and d
        // (image).
        push.getJSONArray("geofence").put(new JSONObject().put("nid", "7003").put("sid", "73").put("type", "3")
                .put("geo_lattitude", "12.9716").put("geo_longitude", "77.5946").put("geo_radius", "250").put("geo_action", "0")
                .put("title", "Bengaluru picks").put("message", "Swipe through today's offers.").put("target", "1")
                .put("url", "https://app.example/picks").put("icon", "https://push.welmetix.com/images/store_icon.png").put("actionParams", "[]")
                .put("crousel", new JSONArray()
                        .put(new JSONObject().put("k", "1").put("v", "https://app.example/p1").put("d", "https://push.welmetix.com/images/c1.png"))
                        .put(new JSONObject().put("k", "1").put("v", "https://app.example/p2").put("d", "https://push.welmetix.com/images/c2.png"))));
        StubBackend.set("push", push.toString());
        new SettingsFetchTask(app, prefs).execute();
        Wait.until("three geofences stored", () -> new String(Files.readAllBytes(new File(app.getFilesDir(), "nv_geofence_101.txt").toPath())).contains("7003"));

        // 7003 is the third stored entry, so its id ends in -nv-2.
        start(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "7003-nv-2"));
        // The carousel is looked up by id alone, without the "geo" tag.
        Wait.until("notification", () -> shadowOf(nm).getNotification(7003) != null);
        Notification n = shadowOf(nm).getNotification(7003);
        assertEquals("next", n.actions[1].title.toString());
        assertEquals(UpdateCrouselPN.class.getName(), shadowOf(n.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        // The content intent opens the first page's url, p1, not the entry's own url.
        assertEquals("https://app.example/p1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
        Wait.until("views stat", () -> views("7003") == 1);
        // "next" redraws the carousel in place
        Robolectric.buildService(UpdateCrouselPN.class, shadowOf(n.actions[1].actionIntent).getSavedIntent()).create().startCommand(0, 1);
        // A different Notification object under the same id shows the carousel was reposted in
        // place.
        Wait.until("second page", () -> shadowOf(nm).getNotification(7003) != n);
        assertEquals("Bengaluru picks", shadowOf(nm).getNotification(7003).extras.getString(Notification.EXTRA_TITLE));

        // The geofence file still holds the geofences: the next transition still finds its push.
        start(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "7001-nv-0"));
        Wait.until("second notification", () -> shadowOf(nm).getNotification("geo", 7001) != null);
    }

    @Test
    public void aPayloadWithoutTypeShowsTheStandardPush() throws Exception {
        settingsApplied();
        JSONObject push = seedPush();
        push.getJSONArray("geofence").put(new JSONObject().put("nid", "7003").put("sid", "73").put("type", "3")
                .put("geo_lattitude", "12.9716").put("geo_longitude", "77.5946").put("geo_radius", "250").put("geo_action", "0")
                .put("title", "Bengaluru picks").put("message", "Swipe through today's offers.").put("target", "1")
                .put("url", "https://app.example/picks").put("actionParams", "[]")
                .put("crousel", new JSONArray()
                        .put(new JSONObject().put("k", "1").put("v", "https://app.example/p1").put("d", "https://push.welmetix.com/images/c1.png"))));
        push.getJSONArray("geofence").put(new JSONObject().put("nid", "7004").put("sid", "74")
                .put("geo_lattitude", "13.0827").put("geo_longitude", "80.2707").put("geo_radius", "250").put("geo_action", "0")
                .put("title", "Chennai store").put("message", "Open till nine tonight.").put("target", "1")
                .put("url", "https://app.example/store/chennai").put("actionParams", "[]"));
        StubBackend.set("push", push.toString());
        new SettingsFetchTask(app, prefs).execute();
        Wait.until("geofences stored", () -> new String(Files.readAllBytes(new File(app.getFilesDir(), "nv_geofence_101.txt").toPath())).contains("7004"));

        // A carousel push first, then the one without a type on the same service.
        ServiceController<GeofenceTransitionsIntentService> c = start(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "7003-nv-2"));
        Wait.until("carousel notification", () -> shadowOf(nm).getNotification(7003) != null);
        // The first intent has to finish before start id 2 is delivered on the same controller.
        handled(c, 1);
        c.withIntent(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "7004-nv-3")).startCommand(0, 2);
        Wait.until("notification", () -> shadowOf(nm).getNotification(7004) != null);
        Notification n = shadowOf(nm).getNotification(7004);
        assertEquals("Chennai store", n.extras.getString(Notification.EXTRA_TITLE));
        // No actions means the carousel's buttons did not carry over.
        assertNull(n.actions);
        assertEquals("https://app.example/store/chennai", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
        Wait.until("views stat", () -> views("7004") == 1);
    }

    @Test
    public void aNidIsNotRepeatedWithinItsWindow() {
        settingsApplied();
        ServiceController<GeofenceTransitionsIntentService> c = start(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "7001-nv-0"));
        Wait.until("views stat", () -> views("7001") == 1);
        handled(c, 1);
        // A second enter for the same nid on the same service is handled but must post no second
        // view.
        c.withIntent(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "7001-nv-0")).startCommand(0, 2);
        handled(c, 2);
        Wait.idle(500);
        assertEquals(1, views("7001"));
    }

    @Test
    public void stopGeofencePushBlocksTransitionsUntilTheDate() {
        settingsApplied();
        // A time one hour ahead with mode 2 must store a block of about 180; the delta of 1
        // absorbs the clock moving between formatting and the call.
        String inAnHour = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000L));
        WelmeTixApi.getInstance(app).stopGeofencePushforDateTime(inAnHour, 2);
        assertEquals(180, prefs.getLong("nv_blockGeofencePushForHours", 0), 1);

        // The transition is fully handled yet posts nothing and counts no view while the block
        // lasts.
        handled(start(transition(Geofence.GEOFENCE_TRANSITION_ENTER, "7001-nv-0")), 1);
        Wait.idle(500);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, views("7001"));
    }

    // ---- job 23: the chat bot ----

    @Test
    public void startChatBotOpensTheBotHeaderAndChatPage() {
        settingsApplied();
        // A real started activity is the context, so startChatBot's activity start can be read
        // from its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WelmeTixApi.getInstance(host).startChatBot();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(NotifyChatBotActivity.class.getName(), started.getComponent().getClassName());

        NotifyChatBotActivity bot = Robolectric.buildActivity(NotifyChatBotActivity.class, started).setup().get();
        // The content view's first child is the root layout; its first child is the header (icon,
        // then title) and its second holds the WebView.
        LinearLayout root = (LinearLayout) ((ViewGroup) bot.findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout header = (LinearLayout) root.getChildAt(0);
        assertEquals(Color.parseColor("#6A1B9A"), ((ColorDrawable) header.getBackground()).getColor());
        TextView title = (TextView) header.getChildAt(1);
        assertEquals("Welly", title.getText().toString());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        ImageView icon = (ImageView) header.getChildAt(0);
        // The icon is set asynchronously, hence the wait.
        Wait.until("bot icon", () -> icon.getDrawable() != null);

        WebView web = (WebView) ((RelativeLayout) root.getChildAt(1)).getChildAt(0);
        Wait.until("chat page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The loaded URL combines the brand id and the bot settings' chat_app_id.
        assertEquals("https://livechat.welmetix.com/api/chatbot/template?brandID=101&storyID=story-4411", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void unreadableBotColoursFallBackToTheDefaults() throws Exception {
        settingsApplied();
        // The colours lack the leading '#', so Color.parseColor rejects them and the activity must
        // fall back to a white header and black title.
        StubBackend.set("bot", new JSONObject().put("chat_app_id", "story-4411").put("chat_window",
                new JSONObject().put("head_text_color", "FFFFFF").put("head_bgcolor", "6A1B9A").put("bot_name", "Welly")).toString());
        new SettingsFetchTask(app, prefs).execute();
        // Waiting until the last chatBots entry holds the new headerColor shows this fetch's bot
        // settings were applied.
        Wait.until("bot settings", () -> !WelmeTixCore.chatBots.isEmpty()
                && "6A1B9A".equals(WelmeTixCore.chatBots.get(WelmeTixCore.chatBots.size() - 1).headerColor));

        // Built without an intent, the activity still reads the stored bot settings.
        NotifyChatBotActivity bot = Robolectric.buildActivity(NotifyChatBotActivity.class).setup().get();
        LinearLayout root = (LinearLayout) ((ViewGroup) bot.findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout header = (LinearLayout) root.getChildAt(0);
        assertEquals(Color.WHITE, ((ColorDrawable) header.getBackground()).getColor());
        TextView title = (TextView) header.getChildAt(1);
        assertEquals("Welly", title.getText().toString());
        assertEquals(Color.BLACK, title.getCurrentTextColor());
    }

    @Test
    public void withoutBotSettingsTheChatSaysSo() {
        settingsApplied();
        // With no bot settings the activity shows an error toast instead of loading a chat page.
        WelmeTixCore.chatBots.clear();
        NotifyChatBotActivity bot = Robolectric.buildActivity(NotifyChatBotActivity.class).setup().get();
        Wait.until("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Something Went Wrong..", ShadowToast.getTextOfLatestToast());
        LinearLayout root = (LinearLayout) ((ViewGroup) bot.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) ((RelativeLayout) root.getChildAt(1)).getChildAt(0);
        // No URL was ever loaded into the WebView.
        assertNull(shadowOf(web).getLastLoadedUrl());
    }
}
