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

    public abstract void stopGeofencePushforDateTime(String notificationId, int stop);

    public abstract void getNotificationCount(NotificationCountInterface notificationCount);

    public abstract void showNotifications(int bucketType);

    public abstract void getNotificationDataListener(final NotificationListDetailsCallback callback, final int bucketType);

    public abstract void parseDeepLink(Uri data);


    public abstract void scheduleNotification(final String CustomPayload, final String startDate, String eventName, String eventProperties, String userProperties, String shouldDelay, String delayTime);

    public abstract void stopPushNotification(Boolean isPushStop);

    public abstract void event(String eventName, JSONObject jsonProperties, String totalSumString, String aggType);

    public abstract void show(final JSONObject message, final JSONObject customPayload, final String eventName);

    public abstract void stopNotification();

    public abstract void userIdentifier(final String platformType, final JSONObject userInfo);

    public abstract void getNV_FCMPayload(final Intent intent);

    public abstract Boolean isPayloadFromNvPlatform(final Intent intent);

    public abstract void setAutoStartPermission(Context context);

    public abstract JSONObject getClickInfoCP();

    public abstract void startChatBot();
}
