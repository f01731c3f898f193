package com.welmetix.welmetix.center;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welmetix.welmetix.WelmeTixCore;
import com.welmetix.welmetix.network.NotificationCenter;
import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.PrefsHelper;
import com.welmetix.welmetix.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PushResetUpdater {
    private Context context;
    private PrefsHelper storage;
    private int count = 0;
    private boolean readyToSend = true,hitApi;

    public PushResetUpdater(Context context) {
        this.context = context;
        storage = new PrefsHelper(this.context);
    }

    /**
     * Count notifications sent after the last reset time
     * @param notificationsList - ArrayList of Notification Details
     * @Purpose
     * -> Reports the count, or hits the notifications API when required
     * -> Only notifications sent after the last reset time increment the count
     */
    @SuppressLint("SimpleDateFormat")
    public void updateCount(ArrayList<NotificationsListDetails> notificationsList) {
        if (context != null) {
            try {
                String lastDate = storage.getPreferences().getString("nv_ReadPushResetTime", "");
                hitApi = storage.getPreferences().getBoolean("hitNotificationsApi", true);
                if (lastDate == null || lastDate.isEmpty()) {
                    if (notificationsList == null || notificationsList.size() == 0) {
                        readyToSend = true;
                    } else {
                        readyToSend = false;
                        count = count + notificationsList.size();
                    }
                }else if (hitApi) {
                    readyToSend = true;
                } else if (notificationsList == null || notificationsList.isEmpty()) {
                    readyToSend = true;
                } else {
                    readyToSend = false;
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date lastOpenDate = null;
                    try {
                        lastOpenDate = formatter.parse(lastDate);
                    } catch (ParseException e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-UPC", "Error1 = " + e, 0);
                    }
                    Date sendTime = null;
                    for (int i = 0; i < notificationsList.size(); i++) {
                        String sendTimeText = notificationsList.get(i).sendTime;
                        if(sendTimeText!=null && !sendTimeText.equals("null") && !sendTimeText.isEmpty()) {
                            try {
                                sendTime = formatter.parse(sendTimeText);
                            } catch (ParseException e) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-UPC", "Error2 = " + e, 0);
                                sendTime = null;
                            }
                        }else{
                            Calendar c = Calendar.getInstance();
                            String currentDate = (formatter.format(c.getTime()));
                            try {
                                sendTime = formatter.parse(currentDate);
                            } catch (ParseException e) {
                                Logger.log(Logger.LogLevel.ERROR, "NV-UPC", "Error3 = " + e, 0);
                            }
                        }
                        if (lastOpenDate != null && sendTime != null) {
                            long diff = DateUtils.getDifferenceMillis(lastOpenDate, sendTime);
                            if (diff < 0) {
                                count = count + 1;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-UPC", "Error4 = " + e, 0);
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR, "NV-UPC", "Found Context NULL.", 0);
        }

        if (readyToSend) {
            int bid = storage.getPreferences().getInt("bid", 0);
            String bid_e = storage.getPreferences().getString("bid_e", null);
            String subscriptionID = storage.getPreferences().getString("GCM_Registration_ID", "");
            String android_id = storage.getPreferences().getString("ANDROID_ID", "");
            String userID = storage.getPreferences().getString("userID", "");
            if (hitApi)
                new NotificationCenter(WelmeTixCore.getAppContext(), bid, bid_e, subscriptionID, android_id, userID).activate();
            else WelmeTixCore.countInterface.getCount(count);
        } else {
            WelmeTixCore.countInterface.getCount(count);
        }
    }
}
