/*
 * Checks Date and UTC epoch-second conversions and setting a time of day.
 */
package com.mivaza.foundations.util;

import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.*;

public class DateUtilsTest {

    @Test
    public void epochSecondsRoundTrip() {
        Date date = new Date(1700000000123L);
        // Milliseconds are truncated, so converting back yields whole seconds only.
        int seconds = DateUtils.fromDateToEpochTimeUtcSeconds(date);
        assertEquals(1700000000, seconds);
        assertEquals(1700000000000L, DateUtils.fromEpochTimeUtcSecondsToDate(seconds).getTime());
    }

    @Test
    public void specificTimeIsSetOnTheUtcDay() {
        // 2023-11-14T22:13:20Z
        Date specific = DateUtils.fromDateToSpecific(new Date(1700000000000L), 6, 30, 15);
        // The UTC day starts at 1699920000 s; adding 6 h 30 min 15 s, 23415 s, gives 1699943415 s.
        assertEquals(1699943415000L, specific.getTime());
    }

    @Test
    public void uptimeIsShownInDaysAndTime() throws Exception {
        assertTrue(new UptimeChecker().execute().matches("0 days, \\d{1,2}:\\d{1,2}:\\d{1,2}"));
    }
}
