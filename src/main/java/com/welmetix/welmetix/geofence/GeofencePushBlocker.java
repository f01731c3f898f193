/*
 * Computes how long geofence pushes stay blocked and saves it: the minutes from now until a
 * caller-given time, plus extra hours, are stored in preferences together with the current time as
 * text. Both times are handled with the one pattern detected from the caller's string. A null
 * context, a failed parse or a zero or negative difference ends the call with nothing stored.
 */
package com.welmetix.welmetix.geofence;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welmetix.welmetix.internal.Logger;
import com.welmetix.welmetix.internal.PrefsHelper;
import com.welmetix.welmetix.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class GeofencePushBlocker {
    private Context context;

    public GeofencePushBlocker(Context context) {
        this.context = context;
    }

    @SuppressLint("SimpleDateFormat")
    public void blockGeofencePush(String userDate, int additionalHours) {
        if (context == null)
            Logger.log(Logger.LogLevel.ERROR, "NV-SGP", "Found Context NULL.", 0);
        else {
            try {

                SimpleDateFormat sdf;

                String userDateFormat = DateUtils.detectDateFormat(userDate);
                Logger.log(Logger.LogLevel.INFO, "NV-SGP", "UserDateFormat = " + userDateFormat, 0);
                sdf = new SimpleDateFormat(userDateFormat);

                Date parsed_userDate = null;

                try {
                    parsed_userDate = sdf.parse(userDate);
                } catch (ParseException e) {
                    Logger.log(Logger.LogLevel.ERROR, "NV-SGP", "Error1 = " + e, 1);
                }


                Calendar c = Calendar.getInstance();
                // Formatting now and parsing it back drops the fields the pattern lacks, so both
                // values share the same precision; with a date-only pattern, for instance, now
                // becomes midnight.
                String currentDate = sdf.format(c.getTime());


                Logger.log(Logger.LogLevel.INFO, "NV-SGP", "FormattedCurrentDate = " + currentDate, 0);

                Date parsed_currentDate = null;
                try {
                    parsed_currentDate = sdf.parse(currentDate);
                } catch (Exception e) {

                    Logger.log(Logger.LogLevel.ERROR, "NV-SGP", "Error2 = " + e, 1);
                }


                // A failed parse above is only logged; this check is what stops the call.
                if (parsed_userDate == null || parsed_currentDate == null)
                    return;

                long timeDiff = DateUtils.getDifferenceMillis(parsed_userDate, parsed_currentDate);

                // A zero or negative result ends the call before anything is written.
                if (timeDiff <= 0) {
                    Logger.log(Logger.LogLevel.INFO, "NV-SGP", "Given Date time can not be less than current date time !!", 1);
                    return;
                }

                long diff = parsed_userDate.getTime() - parsed_currentDate.getTime();
                // Truncates, so a gap of 150 minutes and 59 seconds counts as 150 minutes.
                long minDiff = TimeUnit.MILLISECONDS.toMinutes(diff);
                long additionalTimeInMin = additionalHours * 60;
                Logger.log(Logger.LogLevel.INFO, "NV-SGP", "MinDiff = " + minDiff +
                        ", AdditionalTimeInMin = " + additionalTimeInMin, 0);
                // Example: a time 150 minutes ahead with additionalHours 1 gives 150 + 60 = 210
                // minutes.
                long totalTime = minDiff + additionalTimeInMin;

                // The total is stored in minutes and the date string in the detected pattern, so
                // reading the date back needs that same pattern.
                new PrefsHelper(context).putString("nv_GeoTransactionalEventStoredDate", currentDate);
                new PrefsHelper(context).putLong("nv_blockGeofencePushForHours", totalTime);

                // 210 minutes splits into 3 hours and 30 minutes for the log.
                long timeInHr = totalTime / 60;
                long timeinMin = totalTime % 60;
                Logger.log(Logger.LogLevel.INFO, "NV-SGP", "Geofence Push has been stopped for "
                        + timeInHr + " hour(s) and " + timeinMin + " minute(s) from now.", 1);
            } catch (Exception e) {
                // Also reached when the detected pattern is null or invalid, since the
                // SimpleDateFormat constructor throws for both.
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SGP", "Error3 = " + e, 0);
            }
        }
    }
}
