/*
 * With HostApp.NoBrand, the meta-data carries no brand, so start-up only resets state: FirstCall
 * is cleared, badge_count becomes 0, no bid is stored, no launch is counted, and half a second
 * later the stub has still seen no settings request.
 */
package com.welmetix.welmetix;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmetix.stub.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.NoBrand.class)
public class StartWithoutBrandTest {
    @Test
    public void onlyTheResetsRun() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("FirstCall", true));
        assertEquals(0, prefs.getInt("badge_count", -1));
        assertFalse(prefs.contains("bid"));
        assertEquals(0, prefs.getInt("app_launches", 0));
        // A fixed pause, since there is no result to wait for when the request must never happen.
        Thread.sleep(500);
        assertEquals(0, StubBackend.records("settings").length());
    }
}
