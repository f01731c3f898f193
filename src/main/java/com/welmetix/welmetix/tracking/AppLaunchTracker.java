/*
 * Sends one "app_launch" event through WelmeTixApi from a background thread about five seconds
 * after sendAppLaunchEvent is called. It uses the context most recently passed to create.
 */
package com.welmetix.welmetix.tracking;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welmetix.welmetix.WelmeTixApi;
import com.welmetix.welmetix.internal.Logger;

public class AppLaunchTracker {

    /**
     * Static, so every create call overwrites it for all instances; the thread reads it when it
     * fires, not when it starts.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;


    public static AppLaunchTracker create(Context context) {
        appContext = context;
        return new AppLaunchTracker();
    }

    public void sendAppLaunchEvent() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Five one-second sleeps make the delay. An interrupt is logged and the loop
                    // goes on, so it only cuts that one step short.
                    for(int i=0; i<5; i++) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Logger.log(Logger.LogLevel.ERROR, "NV-SE","Error2 = "+e,2);
                        }
                    }
                    WelmeTixApi.getInstance(appContext).event("app_launch", null, "10", "2");
                }
            }).start();
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-SE","Error1 = "+e,0);
        }
    }

}
