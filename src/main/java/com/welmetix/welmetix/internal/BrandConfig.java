/*
 * Reads the host app's manifest meta-data once, in the constructor, and serves the brand id, brand
 * key and session timeout from that Bundle.
 */
package com.welmetix.welmetix.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The brand's settings from the host app's manifest meta-data: the brand id, the encrypted brand
 * id (its key) and the session timeout in seconds. 0 / "" when absent.
 */
public class BrandConfig {
    public static final String BRAND_ID = "com.welmetix.BRAND_ID";
    public static final String BRAND_KEY = "com.welmetix.BRAND_KEY";
    public static final String SESSION_TIMEOUT = "com.welmetix.SESSION_TIMEOUT";

    private final Bundle metaData;

    public BrandConfig(Context context) {
        Bundle data = null;
        try {
            // Without GET_META_DATA the returned ApplicationInfo carries no meta-data.
            data = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-BC", "Error1 = " + e, 0);
        }
        // An empty Bundle keeps the getters working when the lookup failed or the manifest has no
        // meta-data.
        metaData = data != null ? data : new Bundle();
    }

    public int getBrandId() {
        // Bundle.getInt also returns the default 0 when the value is stored as another type, such
        // as a string.
        return metaData.getInt(BRAND_ID, 0);
    }

    public String getEncryptedBrandId() {
        Object key = metaData.get(BRAND_KEY);
        // String.valueOf accepts a key given either as a number or as a string in the manifest.
        return key == null ? "" : String.valueOf(key);
    }

    public int getSessionTimeout() {
        return metaData.getInt(SESSION_TIMEOUT, 0);
    }
}
