/*
 * Converts between dates and strings for scheduling and countdown text. Patterns are
 * SimpleDateFormat strings in the default locale and time zone, except in formatTimestamp, which
 * adds the local offset and then formats in UTC. detectDateFormat picks a pattern that can be
 * passed to parseDate or getCurrentDate, and getCurrentDate returns now cut to that pattern's
 * precision. getDifferenceMillis and getTimeDifferenceString then turn two dates into a span.
 * parseDate, getCurrentDate and formatTimestamp log failures and return null or an empty string.
 */
package com.welmetix.welmetix.utils;

import android.annotation.SuppressLint;

import com.welmetix.welmetix.internal.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@SuppressLint("SimpleDateFormat")
public class DateUtils {
    /**
     * A numeric hour string moves now forward, or back if negative, before formatting. Null or
     * empty input gives the current time, and non-numeric text throws NumberFormatException.
     */
    public static String getFormattedTimeAfterHours(String hour) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        if(hour != null && !hour.isEmpty()) {
            c.add(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
        }
        return sdf.format(c.getTime());
    }
    /**
     * A null date gives null. For example, 90 minutes adds 5,400,000 ms.
     */
    public static Date addMinutes(int minute, Date date) {

        Date afterAddingMins = null;
        if (date != null) {
            long timeInMillis = date.getTime();
            afterAddingMins = new Date(timeInMillis + (minute * 60000));
        }
        return (afterAddingMins);
    }

    /**
     * The result is positive when date1 is later; neither argument may be null.
     */
    public static long getDifferenceMillis(Date date1, Date date2) {
        return date1.getTime() - date2.getTime();
    }

    // Returns the first known pattern that parses the given text, or a fallback pattern
    public static String detectDateFormat(String date_to_parse) {

        // Patterns are tried in the order below. DateFormat.parse(String) may stop before the end
        // of the text, and these formats are lenient by default. An earlier pattern can therefore
        // accept text shaped for a later one.
        String returnDateFormatStr = "dd-MMM-hh:mm aaa";

        SimpleDateFormat nvDateFormat = new SimpleDateFormat(returnDateFormatStr);

        try {
            nvDateFormat.parse(date_to_parse);
            return returnDateFormatStr;
        } catch (ParseException e) {
        }

        returnDateFormatStr = "MM-dd HH:mm";
        nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
        try {
            nvDateFormat.parse(date_to_parse);
            return returnDateFormatStr;
        } catch (ParseException e) {
        }

        returnDateFormatStr = "yyyy-MM-dd HH:mm:ss";
        nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
        try {
            nvDateFormat.parse(date_to_parse);
            return returnDateFormatStr;
        } catch (ParseException e) {
        }

        returnDateFormatStr = "MM-dd-yyyy h:mm a";
        nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
        try {
            nvDateFormat.parse(date_to_parse);
            return returnDateFormatStr;
        } catch (ParseException e) {
        }

        returnDateFormatStr = "E, d MMM yyyy HH:mm:ss";
        nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
        try {
            nvDateFormat.parse(date_to_parse);
            return returnDateFormatStr;
        } catch (ParseException e) {
        }

        returnDateFormatStr = "MMM d, h:mm a";
        nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
        try {
            nvDateFormat.parse(date_to_parse);
            return returnDateFormatStr;
        } catch (ParseException e) {
        }

        returnDateFormatStr = "dd/MM/yyyy h:mm a";
        nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
        try {
            nvDateFormat.parse(date_to_parse);
            return returnDateFormatStr;
        } catch (ParseException e) {
        }
        returnDateFormatStr = "MM-dd-yyyy HH:mm";
        nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
        try {
            nvDateFormat.parse(date_to_parse);
            return returnDateFormatStr;
        } catch (ParseException e) {
        }
        returnDateFormatStr = "dd-MMM-yyyy hh:mm aaa";
        nvDateFormat = new SimpleDateFormat(returnDateFormatStr);
        try {
            nvDateFormat.parse(date_to_parse);
            return returnDateFormatStr;
        } catch (ParseException e) {
        }

        // Returned when nothing parses; it differs from the first pattern only in using the
        // 24-hour HH field.
        returnDateFormatStr = "dd-MMM-HH:mm aaa";
        return returnDateFormatStr;

    }

    /**
     * Null text, empty text or text that fails to parse gives null.
     */
    public static Date parseDate(String date, String dateTimeFormat) {
        SimpleDateFormat sdf;
        Date d = null;

        try {
            if (date != null && !date.isEmpty()) {
                sdf = new SimpleDateFormat(dateTimeFormat);
                d = sdf.parse(date);
            }
        } catch (Exception e1) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DU", "Error1 = " + e1,1);
        }
        return d;
    }

    public static Date getCurrentDate(String dateTimeFormat) {
        Date d = null;
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
            // Formatting and then parsing drops whatever the pattern does not hold. With
            // "yyyy-MM-dd" the result is today at midnight, and with "HH:mm" the date falls back
            // to 1 January 1970.
            d = sdf.parse(sdf.format(calendar.getTime()));
        } catch (Exception e1) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DU", "Error2 = " + e1,1);
        }
        return d;
    }

    public static String getTimeDifferenceString(Date currentDate, Date nvOfferExpiryDateTime) {
        // Splits the span from current to expiry into fields, so 93,784 seconds gives 1d:2h:3m:4s.
        // A past expiry gives negative fields, because Java's remainder keeps the sign.
        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(getDifferenceMillis(nvOfferExpiryDateTime, currentDate));
        long diffDays = diffInSec / (24 * 60 * 60);
        long diffHours = diffInSec / (60 * 60) % 24;
        long diffInMin = (diffInSec / 60) % 60;
        long diffInSeconds = diffInSec % 60;
        return diffDays + "d:" + diffHours + "h:" + diffInMin + "m:" + diffInSeconds + "s";
    }

    public static String formatTimestamp(String timestamp) {
        try{
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            // The timestamp is in seconds. For example, "0" in a UTC+05:30 zone gives "1970-01-01
            // 05:30:00". Non-numeric text is logged and yields the empty string.
            calendar.setTimeInMillis(Long.parseLong(timestamp) * 1000);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The offset is already added, so the formatter must not apply it again.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(calendar.getTime());
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-DU", "Error3 = " + e,0);
        }
        return "";
    }
}
