/*
 * Declares a provider of device details as JSON, and exposes the build's manufacturer and model as
 * constants.
 */
package com.welmetix.welmetix.device;

import android.os.Build;

import org.json.JSONObject;

public interface DeviceInfo {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;

    JSONObject getDeviceInfo();
}
