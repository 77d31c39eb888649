/*
 * Relative-time and file-name helpers that take the current time from getCurrentTime instead of
 * System.currentTimeMillis. getTimeAgo uses the same buckets and the same seconds-to-milliseconds
 * rule as DateUtil.getTimeAgo.
 */
package com.pridatec.android.sdk.helpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtilUTC {

  private static final int SECOND_MILLIS = 1000;
  private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
  private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
  private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
  private static final int WEEK_MILLIS = 7 * DAY_MILLIS;

  /**
   * Formats the current instant with a UTC formatter and parses the text back with a default-zone
   * formatter of the same pattern. The pattern keeps milliseconds and a zone name, and the method
   * returns 0 when parsing fails.
   */
  public static Long getCurrentTime() {
    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss.SSS zzzz yyyy");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    // parsed in the default time zone
    SimpleDateFormat localSdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss.SSS zzzz yyyy");
    Date date = null;
    try {
      date = localSdf.parse(sdf.format(new Date()));
    } catch (Exception e) {
      LogUtils.d("DateUtilUTC", "Error in date parsing. Info-> " + e.getMessage());
    }
    return date == null ? 0 : date.getTime();
  }

  public static String getTimeAgo(long time) {
    if (time < 1000000000000L) {
      time = time * 1000;
    }
    long now = getCurrentTime();
    // A 0 from getCurrentTime makes every positive time count as future, so the result is then
    // null.
    if (time > now || time <= 0) {
      return null;
    }
    final long diff = now - time;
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

  public static String getTimeAsFileName() {
    // Fourteen digits in UTC, from year down to second with no separators, so names sort by time.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date date = Calendar.getInstance().getTime();
    return sdf.format(date);
  }
}
