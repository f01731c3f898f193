package com.welmetix.welmetix;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welmetix.stub.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class StartTest {
    @Test
    public void startRegistersTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("FirstCall", true));
        assertEquals(101, prefs.getInt("bid", 0));
        assertEquals("k101", prefs.getString("bid_e", null));
        assertNotNull(WelmeTixCore.sessionId);
        assertNotNull(prefs.getString("mode", null));
        assertEquals(1, prefs.getInt("app_launches", 0));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckUpdateService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void registrationReachesTheBackEnd() {
        final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
        Wait.until("settings applied", () -> prefs.contains("senderID"));
        Wait.until("install event", () -> StubBackend.records("events").length() > 0);
        System.out.println("EVENTS " + StubBackend.records("events"));
        System.out.println("SETTINGS " + StubBackend.records("settings"));
        System.out.println("PREFS " + prefs.getAll());
    }
}
