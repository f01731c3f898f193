package com.welmetix.welmetix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welmetix.welmetix.interfaces.NotificationCountInterface;
import com.welmetix.welmetix.interfaces.NotificationListDetailsCallback;

import org.json.JSONObject;

/**
 * Public facade over WelmeTixCore; callers obtain it through getInstance instead of
 * constructing it.
 */
public abstract class WelmeTixApi {

    /**
     * Get an instance of the WelmeTixCore class.
     *
     * @return an instance of WelmeTixCore
     */
    public static WelmeTixApi getInstance(Context mContext) {
        // Returns WelmeTixCore's instance typed as this facade.
        return WelmeTixCore.getInstance(mContext);
    }


    /**
     * Package-private, so only classes in this package, such as WelmeTixApplication and
     * NVActivityLifeCycleCallbacks, can start push and device registration.
     */
    abstract void initPushService();

    abstract void initDeviceRegistration();

    public abstract void fetchGeofence();

    public abstract void stopGeofencePushforDateTime(String date, int hours);

    public abstract void getNotificationCount(NotificationCountInterface notificationCount);

    public abstract void showNotifications(int dismiss);

    public abstract void getNotificationDataListener(final NotificationListDetailsCallback callback, final int dismiss);

    public abstract void parseDeepLink(Uri data);


    public abstract void scheduleNotification(String nid, String tag, String time, String title, String message, String contentUrl, String icon);

    public abstract void stopPushNotification(Boolean isPushStop);

    public abstract void event(String eventName, JSONObject attributes, String ltv, String eventScope);

    public abstract void show(final JSONObject values, final JSONObject customData, final String screen);

    public abstract void stopNotification();

    public abstract void userIdentifier(final String userId, final JSONObject attributes);

    public abstract void getNV_FCMPayload(final Intent intent);

    public abstract Boolean isPayloadFromNvPlatform(final Intent intent);

    public abstract void setAutoStartPermission(Context context);

    public abstract JSONObject getClickInfoCP();

    public abstract void startChatBot();
}
