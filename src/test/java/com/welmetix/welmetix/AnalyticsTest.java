/*
 * Drives WelmeTixApi calls, service starts and Android lifecycle events under Robolectric, then
 * checks what StubBackend recorded for each kind of request (events, users, sessions, schedules,
 * stop). Every test first passes through started(), which blocks until the start has stored its
 * settings with analytics on and finished the click-id check, so requests carry device and click
 * ids. Requests arrive off the test thread. Positive checks therefore poll through waitFor, and
 * checks that something was never sent call settle() first. The static sessions set limits event
 * records to session ids seen during the current test.
 */
package com.welmetix.welmetix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.welmetix.stub.StubBackend;
import com.welmetix.welmetix.internal.TempActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Analytics and the remaining API calls, read back from what the stand-in back end recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AnalyticsTest {

    /**
     * Session ids seen by records() during the current test; cleared before each test so event
     * records from earlier tests under other session ids are not counted.
     */
    private static final Set<String> sessions = new HashSet<>();
    private Application app;
    private SharedPreferences prefs;
    private WelmeTixApi api;

    /** The start has applied the settings (analytics on) and finished its click-id check. */
    @Before
    public void started() {
        app = RuntimeEnvironment.getApplication();
        // The library's own preference file; the tests read its flags and seed or overwrite values
        // in it directly.
        prefs = app.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
        api = WelmeTixApi.getInstance(app);
        sessions.clear();
        // Both conditions are needed: events sent while analyticsEnabled is still false are
        // dropped (see nothingButLifecycleEventsWhileAnalyticsIsOff), so a test could miss its own
        // records.
        Wait.until("settings applied", () -> prefs.contains("senderID") && WelmeTixCore.analyticsEnabled);
        // Once this flag is true the click id is resolved, which is why events below are expected
        // to carry clickID.
        Wait.until("click-id check", () -> prefs.getBoolean("ClickIdCheck", false));
    }

    // ---- one test per job ----

    @Test
    public void eventReachesTheBackEndWithItsDetails() throws Exception {
        // Arguments are name, attributes, ltv and scope; scope "1" sends on every call, as
        // sessionAndInstallScopesSendOncePerName shows with s1.
        api.event("purchase", new JSONObject().put("sku", "A1"), "250", "1");
        JSONObject sent = waitFor("events", "event_name", "purchase", 1).get(0);
        // Attributes arrive as a JSON string inside the record, so they are parsed a second time.
        assertEquals("A1", new JSONObject(sent.getString("attributes")).getString("sku"));
        assertEquals("250", sent.getString("ltv"));
        assertEquals(WelmeTixCore.sessionId, sent.getString("sessionID"));
        assertEquals("a1b2c3d4", sent.getString("deviceID"));
        assertEquals("clk-101-0001", sent.getString("clickID"));
        assertTrue(new JSONObject(sent.getString("device_info")).has("model"));
    }

    @Test
    public void lifecycleEventsFromTheStart() {
        // app_launch is sent by the start itself, so only waiting is needed here.
        waitFor("events", "event_name", "app_launch", 1);
        // isFirstLaunch still holds its default true, so this run sends install and clears the
        // flag.
        startService(CheckUpdateService.class);
        waitFor("events", "event_name", "install", 1);
        assertFalse(prefs.getBoolean("isFirstLaunch", true));

        // Raising versionCode to 5 and sending MY_PACKAGE_REPLACED makes the receiver record the
        // update; idling the main looper delivers the broadcast before the flags are read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 5;
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("IsUpdated", false));
        assertEquals(5, prefs.getInt("VER_CODE", 0));
        // A second service run now sees IsUpdated, sends update and clears the flag again.
        startService(CheckUpdateService.class);
        waitFor("events", "event_name", "update", 1);
        assertFalse(prefs.getBoolean("IsUpdated", true));
        // The settle gives a second install request time to show up; the count must stay 1 because
        // isFirstLaunch is already false.
        settle();
        assertEquals(1, records("events", "event_name", "install").size());
    }

    @Test
    public void userIdentifierStoresTheUserWhoRidesOnLaterEvents() throws Exception {
        // userParams arrives as a JSON string, parsed again below.
        api.userIdentifier("u-42", new JSONObject().put("plan", "gold"));
        JSONObject sent = waitFor("users", "userID", "u-42", 1).get(0);
        assertEquals("gold", new JSONObject(sent.getString("userParams")).getString("plan"));
        // The stored userID is what later events read, so the test waits for it before sending
        // after_login.
        Wait.until("userID stored", () -> "u-42".equals(prefs.getString("userID", null)));
        // the re-subscription with the user id goes on to Firebase's token call (host)
        api.event("after_login", null, "0", "1");
        assertEquals("u-42", waitFor("events", "event_name", "after_login", 1).get(0).getString("userID"));
    }

    @Test
    public void newSessionAfterTheTimeoutReachesTheBackEnd() throws Exception {
        // activities that earlier tests left started still count in this process
        ReflectionHelpers.setStaticField(NVActivityLifeCycleCallbacks.class, "startedActivityCount", 0);
        // Setting a user first lets the check below prove the new session record carries userID.
        api.userIdentifier("u-sess", null);
        Wait.until("userID stored", () -> "u-sess".equals(prefs.getString("userID", null)));
        // setup() runs create, start and resume, taking the started-activity count from 0 to 1.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        String first = WelmeTixCore.sessionId;

        screen.pause().stop().restart().resume(); // restart() runs onStart too
        assertEquals("a quick return keeps the session", first, WelmeTixCore.sessionId);

        // Stopping drops the count to 0 and starts the idle clock that decides whether the next
        // start opens a new session.
        screen.pause().stop();
        Thread.sleep(31_000); // HostApp's session timeout is 30 s of wall clock
        // After 31 s away the restart exceeds the timeout, so a new session id replaces the first.
        screen.restart().resume();
        String second = WelmeTixCore.sessionId;
        assertNotEquals(first, second);
        JSONObject sent = waitFor("sessions", "sessionID", second, 1).get(0);
        assertEquals("u-sess", sent.getString("userID"));
        api.event("in_new_session", null, "0", "1");
        assertEquals(second, waitFor("events", "event_name", "in_new_session", 1).get(0).getString("sessionID"));
    }

    @Test
    public void pushTapJourneyRidesOnTheNextEvents() {
        // The extras mimic a notification tap. Only create() is driven, so the journey id 12 and
        // nid 5001 must be stored during onCreate for the next event to carry them as journey and
        // push.
        Intent tap = new Intent(app, TempActivity.class)
                .putExtra("journeyInfo", "{\"journeyID\":\"12\",\"time\":\"24\"}")
                .putExtra("nid", "5001");
        Robolectric.buildActivity(TempActivity.class, tap).create();
        api.event("after_tap", null, "0", "1");
        JSONObject sent = waitFor("events", "event_name", "after_tap", 1).get(0);
        assertEquals("12", sent.optString("journey"));
        assertEquals("5001", sent.optString("push"));
    }

    @Test
    public void scheduleNotificationReachesTheBackEnd() throws Exception {
        prefs.edit().putString("GCM_Registration_ID", "tok-sched").apply(); // the host's FCM token
        // Argument order is notification id, tag, time, title, message, url and image.
        api.scheduleNotification("801", "promo", "2030-01-01 10:00:00", "Sale", "Half price", "https://app.example/sale", "https://push.welmetix.com/images/i.png");
        JSONObject sent = waitFor("schedules", "notificationID", "801", 1).get(0);
        // The token seeded above is sent as subscriptionID.
        assertEquals("tok-sched", sent.getString("subscriptionID"));
        assertEquals("promo", sent.getString("tag"));
        assertEquals("2030-01-01 10:00:00", sent.getString("time"));
        assertEquals("Sale", sent.getString("title"));
        assertEquals("Half price", sent.getString("message"));
        assertEquals("https://app.example/sale", sent.getString("url"));
    }

    @Test
    public void stopPushNotificationSendsStatusOneThenZero() {
        // stop records accumulate across tests in this process, so positions are counted from this
        // baseline.
        int before = StubBackend.records("stop").length();
        api.stopPushNotification(true);
        // Waiting for each record before the next call keeps the pair at positions before and
        // before + 1 in call order.
        Wait.until("stop", () -> StubBackend.records("stop").length() == before + 1);
        api.stopPushNotification(false);
        Wait.until("resume", () -> StubBackend.records("stop").length() == before + 2);
        JSONArray sent = StubBackend.records("stop");
        assertEquals("1", sent.optJSONObject(before).optString("status"));
        assertEquals("0", sent.optJSONObject(before + 1).optString("status"));
        assertEquals("a1b2c3d4", sent.optJSONObject(before).optString("device_id"));
    }

    @Test
    public void deepLinkClickIdIsUsedByTheClickIdCheck() throws Exception {
        // Parsing stores the nv_anal_id query value under install_nv_anal_id only; it is not yet
        // the click id.
        api.parseDeepLink(Uri.parse("https://app.example/promo?nv_anal_id=clk-deep-7"));
        assertEquals("clk-deep-7", prefs.getString("install_nv_anal_id", null));
        WelmeTixApplication.register(app); // the next start runs the click-id check
        // The click-id check copies the stored value into nv_anal_id, which events then send as
        // clickID.
        Wait.until("click id taken", () -> "clk-deep-7".equals(prefs.getString("nv_anal_id", null)));
        api.event("from_link", null, "0", "1");
        assertEquals("clk-deep-7", waitFor("events", "event_name", "from_link", 1).get(0).getString("clickID"));
    }

    @Test
    public void installReferrerKeepsTheDeepLinkWholeAndTheInstallTimeLocal() throws Exception {
        // The link holds '&', so it travels URL-encoded inside the referrer string and must come
        // back whole after decoding.
        String link = "https://app.example/p?a=1&b=2";
        // what the Play Store's referrer client hands over; its call stops at the host
        ReflectionHelpers.callInstanceMethod(InstallReferrerHandler.create(app), "handleReferrerData",
                ClassParameter.from(String.class, "utm_source=play&nv_deeplink=" + Uri.encode(link)),
                ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, 1700000000L),
                ClassParameter.from(boolean.class, false));
        // The started activity's data must equal the full link, b=2 included, not the part before
        // the first '&'.
        assertEquals(link, shadowOf(app).getNextStartedActivity().getDataString());
        startService(CheckUpdateService.class);
        JSONObject attributes = new JSONObject(waitFor("events", "event_name", "install", 1).get(0).getString("attributes"));
        // The referrer's install time is in seconds; 1700000000 becomes 1700000000000 ms and is
        // formatted in the JVM's default zone, so the expected string is local time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)), attributes.getString("app_install_time"));
    }

    // ---- the rules ----

    @Test
    public void sessionAndInstallScopesSendOncePerName() {
        // Scopes "2" and "3" send only the first event per name, scope "1" every one; repeats are
        // queued to show it.
        api.event("s2_a", null, "0", "2");
        api.event("s2_a", null, "0", "2");
        api.event("s2_b", null, "0", "2");
        api.event("s3_a", null, "0", "3");
        api.event("s3_a", null, "0", "3");
        api.event("s3_b", null, "0", "3");
        api.event("s1", null, "0", "1");
        api.event("s1", null, "0", "1");
        // s1's second send comes after all the others, so waiting for it plus a settle covers the
        // refused repeats.
        waitFor("events", "event_name", "s1", 2);
        settle();
        assertCounts(1, "s2_a", "s2_b", "s3_a", "s3_b");

        // After a new start scope "2" sends s2_a again while scope "3" does not, so "3" holds once
        // per install and "2" once per session.
        WelmeTixApplication.register(app); // a new start is a new session
        Wait.until("click-id check", () -> prefs.getBoolean("ClickIdCheck", false));
        api.event("s2_a", null, "0", "2");
        api.event("s3_a", null, "0", "3");
        waitFor("events", "event_name", "s2_a", 2);
        settle();
        assertCounts(1, "s3_a");
    }

    @Test
    public void scopesFourToSixAndOthersAreRefused() {
        // Scopes 4, 5, 6, 0 and a non-number must all produce nothing.
        for (String scope : new String[]{"4", "5", "6", "0", "x"}) {
            api.event("bad_scope_" + scope, null, "0", scope);
        }
        settle();
        assertCounts(0, "bad_scope_4", "bad_scope_5", "bad_scope_6", "bad_scope_0", "bad_scope_x");
    }

    @Test
    public void periodicScopeSendsOncePerThatManyDays() {
        // Scope "7" allows one send per 7 days, timed from a date stamp stored under
        // nv_Periodicity4Event_ plus the name.
        api.event("weekly", null, "0", "7");
        waitFor("events", "event_name", "weekly", 1);
        Wait.until("last send stamped", () -> prefs.contains("nv_Periodicity4Event_weekly"));
        api.event("weekly", null, "0", "7");
        // Six days and a minute back is still inside the 7-day window, so this call is refused
        // too.
        stampDaysAgo("weekly", 6);
        api.event("weekly", null, "0", "7");
        settle();
        assertCounts(1, "weekly");
        // Seven days and a minute back is past the window, so the next call sends the second
        // record.
        stampDaysAgo("weekly", 7);
        api.event("weekly", null, "0", "7");
        waitFor("events", "event_name", "weekly", 2);
    }

    @Test
    public void emptyNamesAndEmptyUserIdsAreRefused() {
        // users records accumulate across tests, so the check counts from this baseline.
        int users = StubBackend.records("users").length();
        api.event(null, null, "0", "1");
        api.event("", null, "0", "1");
        api.userIdentifier("", null);
        api.userIdentifier(null, null);
        // The marker goes out after the refused calls; once it arrives, plus a settle, any refused
        // request would have arrived too.
        api.userIdentifier("u-marker", null);
        waitFor("users", "userID", "u-marker", 1);
        settle();
        assertEquals(users + 1, StubBackend.records("users").length());
        assertEquals(0, records("events", "event_name", "").size());
    }

    @Test
    public void nothingButLifecycleEventsWhileAnalyticsIsOff() {
        // The static switch is flipped directly and restored in finally so later tests in this
        // process keep analytics on.
        WelmeTixCore.analyticsEnabled = false; // as a start whose settings say events status 0
        try {
            api.event("while_off", null, "0", "1");
            api.userIdentifier("u-off", null);
            // install still goes out while off: lifecycle events are not subject to the switch.
            startService(CheckUpdateService.class);
            waitFor("events", "event_name", "install", 1);
            settle();
            assertCounts(0, "while_off");
            assertEquals(0, records("users", "userID", "u-off").size());
            assertNull(prefs.getString("userID", null));
        } finally {
            WelmeTixCore.analyticsEnabled = true;
        }
    }

    // ---- helpers ----

    private void startService(Class<? extends android.app.Service> service) {
        // Creates the service and calls onStartCommand with flags 0 and start id 1 on the test
        // thread.
        Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1);
    }

    private void stampDaysAgo(String event, int days) {
        // The extra minute puts the stamp just past the whole-day count, and the L suffix keeps
        // the multiplication in long; the format has to match the stamp the library reads.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86_400_000L - 60_000L));
        prefs.edit().putString("nv_Periodicity4Event_" + event, date).apply();
    }

    private void assertCounts(int expected, String... names) {
        for (String name : names) {
            assertEquals(name, expected, records("events", "event_name", name).size());
        }
    }

    /** Records of a kind whose key has the value; events only from this test's sessions. */
    private static List<JSONObject> records(String kind, String key, String value) {
        // Adding the current id on every call keeps a session opened mid-test, as in the timeout
        // test, in the filter.
        sessions.add(WelmeTixCore.sessionId);
        JSONArray all = StubBackend.records(kind);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.optJSONObject(i);
            // Only the events kind is filtered by session; other kinds match on the key alone.
            if ((!kind.equals("events") || sessions.contains(r.optString("sessionID"))) && value.equals(r.optString(key))) {
                out.add(r);
            }
        }
        return out;
    }

    private static List<JSONObject> waitFor(String kind, String key, String value, int count) {
        // The description names the kind, key, value and count, so a timeout message shows which
        // record never arrived.
        Wait.until(kind + " " + key + "=" + value + " x" + count, () -> records(kind, key, value).size() >= count);
        // Records are read again, so the list can hold more than count entries.
        return records(kind, key, value);
    }

    /** Lets any request that should not have been made arrive. */
    private static void settle() {
        // Waits a fixed 1500 so an unwanted request can arrive before a test asserts its absence.
        Wait.idle(1500);
    }
}
