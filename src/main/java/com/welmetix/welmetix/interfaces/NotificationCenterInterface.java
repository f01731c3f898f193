/*
 * Callback that receives the notification-center entries as a list of NotificationsListDetails.
 */
package com.welmetix.welmetix.interfaces;

import com.welmetix.welmetix.center.NotificationsListDetails;

import java.util.ArrayList;

public interface NotificationCenterInterface {

    void showNotifications(ArrayList<NotificationsListDetails> detailsArrayList);
}
