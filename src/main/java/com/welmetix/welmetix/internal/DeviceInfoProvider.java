/*
 * Gathers device and network details into a JSON object and reads UTM parameters, install time and
 * click time from stored install referrer data through an InstallReferrerHandler. The context is a
 * static field shared by all instances, so create() must set it before the constructor runs,
 * because the constructor hands that context to the handler. Each getter catches its own
 * exceptions, logs them and falls back to null or 0.
 */
package com.welmetix.welmetix.internal;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welmetix.welmetix.InstallReferrerHandler;
import com.welmetix.welmetix.device.DeviceInfo;
import com.welmetix.welmetix.device.Marker;

import org.json.JSONObject;

/**
 * Collects device, network and install referrer details. Use {@link #create(Context) create()}
 * to obtain an instance, since the context is held statically.
 */
public class DeviceInfoProvider implements DeviceInfo, Marker
{
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private InstallReferrerHandler referrerHandler;

    /**
     * Stores the context statically first and then constructs, so the new instance's handler is
     * built with this context; a later call replaces the context that getDeviceInfo uses on every
     * instance.
     */
    public static DeviceInfoProvider create(Context context)
    {
        DeviceInfoProvider.context = context;
        return new DeviceInfoProvider();
    }

    /**
     * Reads the static context, which is null unless create() has run before.
     */
    public DeviceInfoProvider()
    {
        referrerHandler = InstallReferrerHandler.create(context);
    }

    @Override
    public JSONObject getDeviceInfo()
    {
        // If a put fails midway, the object is returned holding only the keys added so far.
        JSONObject deviceInfo = null;
        try
        {
            deviceInfo = new JSONObject();
            deviceInfo.put("manufacturer", DeviceInfo.manufacturer);
            deviceInfo.put("model", DeviceInfo.model);
            deviceInfo.put("carrier", NetworkUtils.getCarrierName(context));
            deviceInfo.put("network_type", NetworkUtils.getNetworkType(context));
            deviceInfo.put("wifi_enabled", NetworkUtils.isWifiConnected(context));
            deviceInfo.put("bluetooth_enabled", NetworkUtils.getBluetoothStatus());
        } catch (Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, "NV-NVD", "Error1 = " + e, 0);
        }

        return deviceInfo;
    }

    public JSONObject getUtmParams()
    {
        JSONObject utmParams = null;
        try
        {
            utmParams = referrerHandler.getUtmParams(referrerHandler.getStoredReferrerData());
        } catch (Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, "NV-NVD", "Error2 = " + e, 0);
        }

        return utmParams;
    }

    public long getAppInstallTime()
    {
        long installTime = 0;
        try
        {
            installTime = referrerHandler.getInstallTime(referrerHandler.getStoredReferrerData());
        } catch (Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, "NV-NVD", "Error3 = " + e, 0);
        }

        return installTime;
    }

    public long getClickTime()
    {
        long clickTime = 0;
        try
        {
            clickTime = referrerHandler.getClickTime(referrerHandler.getStoredReferrerData());
        } catch (Exception e)
        {
            Logger.log(Logger.LogLevel.ERROR, "NV-NVD", "Error4 = " + e, 0);
        }

        return clickTime;
    }

}
