/*
 * A started service that acts on the integer "id" extra of each start intent: 110 clears the
 * shared animation flag and cancels the animated notification, 113 toggles that notification's
 * animation, and a missing id is logged. All of these read or change static state held on
 * GifPushNotification. The service then stops itself and never supports binding.
 */
package com.welmetix.welmetix.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.welmetix.welmetix.internal.Logger;

public class PushDismissListener extends Service {

     Context context = this;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int id;
        try{
            // A missing extra yields 0. A null intent throws here and is caught by the outer
            // handler.
            id = intent.getIntExtra("id", 0);
            if (id == 110){
                try {
                    if (GifPushNotification.isAnimationRunning != null){
                        GifPushNotification.isAnimationRunning = false;
                    }
                    if (GifPushNotification.notificationManager != null){
                        // A notification posted with a tag can only be cancelled with that same
                        // tag, so the tagged cancel is chosen whenever a non-empty tag is stored.
                        if (GifPushNotification.tag != null && !GifPushNotification.tag.isEmpty()){
                            GifPushNotification.notificationManager.cancel(GifPushNotification.tag, GifPushNotification.notificationIntId);
                        }else
                            GifPushNotification.notificationManager.cancel(GifPushNotification.notificationIntId);
                    }
                }catch (Exception e){
                    Logger.log(context, Logger.LogLevel.ERROR, "NV-PDL", "Error1 = " + e,1);
                }
            }
            if (id == 113){
                GifPushNotification.getInstance(context).toggleAnimation();
            }
            if (id == 0){
                Logger.log(context, Logger.LogLevel.ERROR, "NV-PDL", "Not Found any id from intent", 0);
            }
            // The service stops after every command, whatever the id, and is started again for the
            // next command.
            this.stopService(new Intent(context, PushDismissListener.class));
        }catch (Exception e){
            Logger.log(context, Logger.LogLevel.ERROR, "NV-PDL", "Error2 = " + e,1);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
