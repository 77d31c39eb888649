/*
 * Checks the relative-time text DateUtil and DateUtilUTC give for past timestamps, and the hour
 * label findDifference gives for a gap longer than a day.
 */
package com.pridatec.android.sdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateUtilTest {

    @Test
    public void timeAgoScalesSecondsAndBucketsTheGap() {
        long now = System.currentTimeMillis();
        assertEquals("just now", DateUtil.getTimeAgo(now - 5_000));
        // Dividing by 1000 turns the time into seconds; getTimeAgo is expected to scale such a
        // value back up, so five minutes given in seconds still reads as 5 minutes ago.
        assertEquals("5 minutes ago", DateUtil.getTimeAgo((now - 5 * 60_000) / 1000));
        // 30 hours back falls in the yesterday bucket; a time in the future gives null.
        assertEquals("yesterday", DateUtil.getTimeAgo(now - 30 * 3600_000L));
        assertNull(DateUtil.getTimeAgo(now + 60_000));
    }

    @Test
    public void differenceOverADayCountsAllItsHours() {
        // A 25-hour gap is reported as H25, counting all its hours rather than splitting off a
        // day.
        assertEquals("H25", DateUtil.findDifference(System.currentTimeMillis() - 25 * 3600_000L));
    }

    @Test
    public void utcTimeAgoOfThisMomentIsJustNow() {
        DateUtilUTC.getCurrentTime(); // the first call loads the zone names, which takes a while
        assertEquals("just now", DateUtilUTC.getTimeAgo(System.currentTimeMillis()));
    }
}
