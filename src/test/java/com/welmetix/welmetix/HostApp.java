/*
 * Test Application that every Robolectric test boots. Before registering the library, it waits for
 * the previous test's start to finish its background events and resets the stub back end. It then
 * gives the device an ANDROID_ID and writes the brand id, brand key and session timeout into its
 * own package meta-data. Subclasses change only brandId(), and a value of 0 leaves both brand keys
 * out of the meta-data.
 */
package com.welmetix.welmetix;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.welmetix.stub.StubBackend;
import com.welmetix.welmetix.internal.BrandConfig;

import static org.robolectric.Shadows.shadowOf;

/** A host app's own Application: its manifest meta-data names the brand, then it registers the library. */
public class HostApp extends Application {
    static {
        // Runs once when the class loads, so the stub back end is up before any HostApp instance
        // is created.
        StubBackend.start();
    }

    /**
     * Static, so it carries over from one test's application to the next; 0 means no earlier start
     * in this JVM.
     */
    private static long lastStart;
    /**
     * The previous application's preferences, kept so this start can release tasks still waiting
     * on them.
     */
    private static SharedPreferences previous;

    protected int brandId() {
        return 101;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // a start's background work (the click-id check, then app_launch) runs through static
        // contexts that this start rebinds: release the previous test's event tasks waiting for
        // its click-id check, as the check would, and let them finish before this start
        if (previous != null) {
            // commit rather than apply, so the flag is written before the wait below begins.
            previous.edit().putBoolean("ClickIdCheck", true).commit();
        }
        // Polls every 200 ms until the stub has recorded an app_launch event, but never past 16
        // seconds after the previous start; e.g. a start at time t that never reports app_launch
        // lets this one proceed at t+16000 ms.
        while (lastStart != 0 && System.currentTimeMillis() < lastStart + 16000
                && !StubBackend.records("events").toString().contains("\"app_launch\"")) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
        }
        lastStart = System.currentTimeMillis();
        previous = getSharedPreferences("WelmeTix", MODE_PRIVATE);
        // Comes after the wait, because the loop above reads the previous test's event records.
        StubBackend.reset();
        // a device has an ANDROID_ID; Robolectric's has none until set
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // Edits Robolectric's own PackageInfo in place, so later reads of this package's meta-data
        // see the keys written below.
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        // A manifest without meta-data yields null here, so a new Bundle is used instead.
        Bundle metaData = info.applicationInfo.metaData != null ? info.applicationInfo.metaData : new Bundle();
        if (brandId() != 0) {
            metaData.putInt(BrandConfig.BRAND_ID, brandId());
            metaData.putString(BrandConfig.BRAND_KEY, "k101");
        }
        // The session timeout is set even for NoBrand.
        metaData.putInt(BrandConfig.SESSION_TIMEOUT, 30);
        info.applicationInfo.metaData = metaData;
        // Must stay last: registering reads the ANDROID_ID and meta-data set above.
        WelmeTixApplication.register(this);
    }

    /** A host app whose manifest names no brand. */
    public static class NoBrand extends HostApp {
        @Override
        protected int brandId() {
            return 0;
        }
    }
}
