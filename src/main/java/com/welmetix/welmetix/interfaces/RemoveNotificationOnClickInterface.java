/*
 * Callback asked to remove the notification with the given int id.
 */
package com.welmetix.welmetix.interfaces;

public interface RemoveNotificationOnClickInterface {

    void removeNotification(int notificationId);
}
