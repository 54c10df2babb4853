/*
 * Checks DateUtil's conversions between milliseconds and SRT, play-time and ISO period strings,
 * its short date form, and its day, year and millisecond differences.
 */
package com.torvodor.android.lib.util;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.junit.Test;

public class DateUtilTest {

    @Test
    public void subtitleTimesConvertBothWays() {
        // 3723004 ms is 1 h (3600000) + 2 min (120000) + 3 s (3000) + 4 ms, written as
        // hh:mm:ss,mmm.
        assertEquals("01:02:03,004", DateUtil.convertMillisToSRTPeriodFormat(3723004L));
        assertEquals(3723004L, DateUtil.convertSRTPeriodFormatToMillis("01:02:03,004"));
        assertEquals(61050L, DateUtil.convertSRTPeriodFormatToMillis("00:01:01,050"));
    }

    @Test
    public void playTimesDropAZeroHour() {
        assertEquals("01:05", DateUtil.getTime(65000));
        // 3725000 ms is 1 h 2 min 5 s. The hour is not zero-padded, and at 65000 ms it is left out
        // entirely.
        assertEquals("1:02:05", DateUtil.getTime(3725000));
        assertEquals("01:05", DateUtil.convertISOPeriodToPeriodFormat("PT1M5S"));
        assertEquals("01:02:03", DateUtil.convertISOPeriodToPeriodFormat("PT1H2M3S"));
    }

    @Test
    public void prettyDateShowsTheYearOnlyForOtherYears() {
        DateTime now = DateTime.now();
        assertEquals(now.toString("MM.dd"), DateUtil.prettyDate(now.getMillis()));
        DateTime past = now.minusYears(2);
        assertEquals(past.toString("yyyy.MM.dd"), DateUtil.prettyDate(past.getMillis()));
    }

    @Test
    public void differencesInDaysAndYears() {
        long start = new DateTime(2020, 1, 1, 0, 0).getMillis();
        // 47 hours counts as 1 day, so partial days are dropped.
        assertEquals(1, DateUtil.diffDays(start, start + 47 * 3600 * 1000L));
        assertEquals(2, DateUtil.diffYears(start, start + 730L * 24 * 3600 * 1000));
        // The result is the first time minus the second, so a later second argument gives a
        // negative value.
        assertEquals(-5000L, DateUtil.diffMillis(start, start + 5000L));
    }
}
