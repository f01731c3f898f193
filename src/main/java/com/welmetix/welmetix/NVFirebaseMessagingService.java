/*
 * Receives Firebase Cloud Messaging callbacks. Messages that carry a data payload are handed to
 * PushIntentService through JobIntentService. A notification body is only logged, and refreshed
 * tokens are only logged.
 */
package com.welmetix.welmetix;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.push.PushIntentService;

import org.json.JSONObject;

public class NVFirebaseMessagingService extends FirebaseMessagingService {


    /**
     * Assigned to the service itself at the start of onMessageReceived. The enqueue and logging
     * helpers use it.
     */
    Context appContext;

    private void enqueuePushWork(RemoteMessage remoteMessage) {
        try {
            Intent intent = remoteMessage.toIntent();
            // JobIntentService requires the same job id for all work enqueued to the same service
            // class, hence the fixed number.
            JobIntentService.enqueueWork(appContext, PushIntentService.class, 557890, intent);
            Logger.log(appContext, Logger.LogLevel.INFO, "NV-FCMS", "Message Received Going For Push.", 2);
        } catch (Throwable e) {
            Logger.log(appContext, Logger.LogLevel.ERROR, "NV-FCMS", "Error1 = " + e, 1, new JSONObject());
        }
    }

    private void logRefreshedToken(String token) {
        Logger.log(appContext, Logger.LogLevel.INFO, "NV-FCMS", "Refreshed token: " + token, 1);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        appContext = this;
        Logger.log(appContext, Logger.LogLevel.INFO, "NV-FCMS", "INOnreceive!!!" + remoteMessage.getFrom(), 1);
        // Messages with only a notification payload skip push work and reach only the log below.
        if (remoteMessage.getData().size() > 0) {
            enqueuePushWork(remoteMessage);
        }
        if (remoteMessage.getNotification() != null) {
            Logger.log(appContext, Logger.LogLevel.INFO, "NV-FCMS", "Message Notification Body: " + remoteMessage.getNotification().getBody(), 0);
        }
    }
    @Override
    public void onNewToken(@NonNull String token) {
        logRefreshedToken(token);
    }
}
