/*
 * Formats times as short strings: a clock time, a coarse minutes-or-hours gap to now, and a
 * relative phrase such as "3 hours ago". Each method builds its own SimpleDateFormat in the
 * default time zone, so no formatter is shared between calls.
 */
package com.pridatec.android.sdk.helpers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * Millisecond units used by the gap calculations; a week is 604,800,000 ms, which still fits
     * in an int.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
    private static final int WEEK_MILLIS = 7 * DAY_MILLIS;

    public static String dateToString(Date date) {
        // Hours in 24-hour form, e.g. 14:05.
        DateFormat df = new SimpleDateFormat("HH:mm");
        return df.format(date);
    }

    public static String findDifference(long timestamp) {

        // Formatting both times with this pattern and parsing them back drops their milliseconds,
        // so the gap counts whole seconds only.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String given = format.format(new Date(timestamp));
        String current = format.format(new Date(System.currentTimeMillis()));

        boolean minutes = false;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        try {
            Date d1 = simpleDateFormat.parse(given);
            Date d2 = simpleDateFormat.parse(current);

            long difference = d2.getTime() - d1.getTime();
            // Minutes are shown only below an hour; above it the whole hours are. A gap of 1 day
            // 2 h 5 min gives "H26", 45 min gives "M45", and 25 h gives "H25".
            long diffMinutes = difference / MINUTE_MILLIS % 60;
            long diffHours = difference / HOUR_MILLIS;

            // A timestamp in the future gives a negative gap and takes the minutes branch; five
            // minutes ahead gives M-5.
            if (diffHours <= 0) {
                minutes = true;
            }
            return (minutes) ? "M" + String.valueOf(diffMinutes) : "H" + String.valueOf(diffHours);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        // Reached only when parsing fails.
        return "Unknown";
    }

    public static String getTimeAgo(long time) {
        // Values below 10^12 are taken as seconds, so 1,600,000,000 becomes 1,600,000,000,000 ms.
        if (time < 1000000000000L) {
            time = time * 1000;
        }

        long now = System.currentTimeMillis();
        // Future or non-positive times return null, so callers must handle null.
        if (time > now || time <= 0) {
            return null;
        }

        final long diff = now - time;
        // Thresholds are checked in order. For example, 75 minutes gives "an hour ago", 30 hours
        // gives "yesterday", and 20 days gives "2 weeks ago".
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + " minutes ago";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "an hour ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " hours ago";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "yesterday";
        } else if (diff < 7 * DAY_MILLIS) {
            return diff / DAY_MILLIS + " days ago";
        } else if (diff < 14 * DAY_MILLIS) {
            return "a week ago";
        } else {
            return diff / WEEK_MILLIS + " weeks ago";
        }
    }

}
