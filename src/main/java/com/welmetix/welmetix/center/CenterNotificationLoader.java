package com.welmetix.welmetix.center;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.PrefsHelper;
import com.welmetix.welmetix.utils.AppUtils;
import com.welmetix.welmetix.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class CenterNotificationLoader {
    private Context context;
    private PrefsHelper storage;
    private AppUtils fileReader;

    public CenterNotificationLoader(Context context) {
        this.context = context;
        storage = new PrefsHelper(this.context);
        fileReader = AppUtils.getInstance(this.context);
    }

    public void loadNotifications(ArrayList<NotificationsListDetails> notificationsList) {
        if (context != null) {
            try {
                if (!checkDayElapsed(notificationsList)) {
                    JSONArray storedNotifications = fileReader.readJsonArrayFile(context, "nv_push_notifications.txt", 1);
                    if (storedNotifications != null && storedNotifications.length() > 0) {
                        if (notificationsList == null) {
                            notificationsList = new ArrayList<>();
                        }
                        new NotificationDetailsParser(context).parseNotifications(storedNotifications, notificationsList);
                    }
                }
            } catch (Exception e) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-RCD", "Error1 = " + e, 0);
            }
        } else {
            Logger.log(Logger.LogLevel.ERROR, "NV-RCD", "Found context NULL.", 0);
        }
    }

    /**
     * Check whether a day has elapsed since the notification center was last opened
     * @param notificationsList - Notification List
     */
    @SuppressLint("SimpleDateFormat")
    private Boolean checkDayElapsed(ArrayList<NotificationsListDetails> notificationsList) {
        boolean dayElapsed = false;
        try {
            if (storage.getPreferences().contains("nv_centerOpenDate")) {
                String lastDate = storage.getPreferences().getString("nv_centerOpenDate", "");
                Logger.log(Logger.LogLevel.INFO, "NV-RCD", "Last Center Opened on " + lastDate, 0);
                if (lastDate == null || lastDate.isEmpty()) return false;

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date lastOpenDate = null;
                try {
                    lastOpenDate = formatter.parse(lastDate);
                } catch (ParseException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-RCD", "Error2 = " + e, 0);
                }

                Calendar c = Calendar.getInstance();
                String currentDate = (formatter.format(c.getTime()));
                Date currentDateTime = null;
                try {
                    currentDateTime = formatter.parse(currentDate);
                } catch (ParseException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-RCD", "Error3 = " + e, 0);
                }

                if (lastOpenDate != null && currentDateTime != null) {
                    long diff = DateUtils.getDifferenceMillis(currentDateTime, lastOpenDate);
                    if (diff >= 0) {
                        diff = currentDateTime.getTime() - lastOpenDate.getTime();
                        long hours = TimeUnit.MILLISECONDS.toHours(diff);
                        Logger.log(Logger.LogLevel.INFO, "NV-RCD", "Gap b/w center last opened, till now is " + hours, 0);
                        if (hours >= 24) {
                            dayElapsed = true;
                            if(notificationsList != null) notificationsList.clear();
                            fileReader.deleteFile("nv_push_notifications.txt");
                            Logger.log(Logger.LogLevel.INFO, "NV-RCD", "Hit NC-API..", 2);
                        }

                    }
                }
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-RCD", "Error4 = " + e, 0);
        }
        return dayElapsed;
    }

}
