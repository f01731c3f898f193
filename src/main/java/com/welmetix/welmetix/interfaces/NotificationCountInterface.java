/*
 * Callback through which getNotificationCount hands back a count; HostAppExample prints it.
 */
package com.welmetix.welmetix.interfaces;

public interface NotificationCountInterface {

    void getCount(int count);
}
