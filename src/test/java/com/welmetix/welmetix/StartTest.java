/*
 * Robolectric tests of the library's start-up as HostApp runs it with brand 101. They check the
 * preferences the first start writes, the CheckUpdateService it asks for, and the click id,
 * settings and events that reach the stub back end. They also check the zone offset sent with a
 * settings request and which log levels get uploaded. Every test body runs after HostApp.onCreate
 * has already started the library once, and background results are awaited with Wait.until rather
 * than read at once.
 */
package com.welmetix.welmetix;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmetix.stub.StubBackend;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.network.SettingsFetchTask;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);

    @Test
    public void startRegistersTheDeviceWithTheBackEnd() throws Exception {
        // FirstCall defaults to true here, so false proves the start has already cleared it.
        assertFalse(prefs.getBoolean("FirstCall", true));
        assertEquals(101, prefs.getInt("bid", 0));
        assertEquals("k101", prefs.getString("bid_e", null));
        // The session id begins with the ANDROID_ID that HostApp put into secure settings.
        assertTrue(WelmeTixCore.sessionId.startsWith("a1b2c3d4-"));
        assertEquals("live", prefs.getString("mode", null));
        assertEquals(1, prefs.getInt("app_launches", 0));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckUpdateService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service, so the test builds it and delivers
        // startCommand itself; the click id and settings checks below wait on that run.
        Robolectric.buildService(CheckUpdateService.class, started).create().startCommand(0, 1);

        // Each wait gives background work up to 20 seconds before the test fails with the named
        // step.
        Wait.until("click id", () -> "clk-101-0001".equals(prefs.getString("nv_anal_id", null)));
        Wait.until("settings applied", () -> prefs.contains("senderID") && prefs.contains("IsStopServerLogs"));
        assertEquals("123456789012", prefs.getString("senderID", null));
        assertTrue(new File(app.getFilesDir(), "nv_notifications_101.txt").exists());
        assertTrue(new File(app.getFilesDir(), "nv_geofence_101.txt").exists());
        assertTrue(WelmeTixCore.analyticsEnabled);
        assertFalse(WelmeTixCore.chatBots.isEmpty());
        Wait.until("install and launch events", () -> {
            String events = StubBackend.records("events").toString();
            return events.contains("\"install\"") && events.contains("\"app_launch\"");
        });
    }

    @Test
    public void aSecondStartWithoutInitPushServiceDoesNothing() {
        Wait.until("settings fetched", () -> StubBackend.records("settings").length() > 0);
        // A second registration call after start-up: app_launches stays at 1, so the call counts
        // no new launch.
        WelmeTixApi.getInstance(app).initDeviceRegistration();
        assertEquals(1, prefs.getInt("app_launches", 0));
    }

    @Test
    public void settingsAreFetchedInAZoneAtUtc() {
        Wait.until("settings fetched", () -> StubBackend.records("settings").length() > 0);
        // The number of settings records so far, so the new request is the record at index before.
        int before = StubBackend.records("settings").length();
        TimeZone local = TimeZone.getDefault();
        // onPreExecute runs synchronously on the calling thread inside executeOnExecutor, so the
        // zone only needs to be changed around that call; restoring it in finally keeps later
        // tests in the JVM's own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London")); // onPreExecute reads the zone
        try {
            new SettingsFetchTask(app, prefs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } finally {
            TimeZone.setDefault(local);
        }
        Wait.until("settings fetched at offset 0", () -> StubBackend.records("settings").length() > before);
        // optString yields an empty string for a missing gmOffset, which fails this check rather
        // than throwing.
        assertEquals("0", StubBackend.records("settings").optJSONObject(before).optString("gmOffset"));
    }

    @Test
    public void theLogsSwitchDecidesWhetherErrorsAreUploaded() {
        // With the switch at "1", even an ERROR is held back; with "0", ERRORs go out but INFO
        // still does not.
        prefs.edit().putString("IsStopServerLogs", "1").commit();
        Logger.log(app, Logger.LogLevel.ERROR, "NV-T", "held back", 1);
        prefs.edit().putString("IsStopServerLogs", "0").commit();
        Logger.log(app, Logger.LogLevel.INFO, "NV-T", "only information", 1);
        Logger.log(app, Logger.LogLevel.ERROR, "NV-T", "sent", 1);
        // Only the allowed log can be awaited; once it has arrived, the other two are checked for
        // absence.
        Wait.until("the allowed log", () -> StubBackend.records("logs").toString().contains("sent"));
        JSONArray logs = StubBackend.records("logs");
        assertFalse(logs.toString().contains("held back"));
        assertFalse(logs.toString().contains("only information"));
    }
}
