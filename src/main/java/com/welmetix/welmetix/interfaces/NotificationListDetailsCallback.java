/*
 * Callback that receives the notification list as a raw JSONArray.
 */
package com.welmetix.welmetix.interfaces;

import org.json.JSONArray;

public interface NotificationListDetailsCallback {

    void getNotificationData(JSONArray notificationList);
}
