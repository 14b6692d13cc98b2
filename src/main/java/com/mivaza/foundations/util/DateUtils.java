/*
 * Converts between java.util.Date, epoch milliseconds and epoch seconds, and pins a date's UTC
 * calendar day to a chosen time of day; main() round-trips the current date through seconds and
 * back.
 */
package com.mivaza.foundations.util;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateUtils {

    public static long getEpochTimeUtc() {
        return System.currentTimeMillis();
    }

    public static int getEpochTimeUtcSeconds() {
        return (int) (System.currentTimeMillis() / 1000l);
    }

    /**
     * Integer division drops any sub-second part, so 1999 ms gives 1.
     */
    public static int fromDateToEpochTimeUtcSeconds(Date d) {
        final long millis = d.getTime();
        return (int) (millis / 1000l);
    }

    public static Date fromEpochTimeUtcSecondsToDate(int time) {
        // Widening to long before multiplying keeps the product from overflowing int.
        final long timeInMillis = ((long) time) * 1000l;
        System.out.println(timeInMillis);
        return new Date(timeInMillis);
    }


    /**
     * returns the date of date at a specific time (UTC)
     */
    public static Date fromDateToSpecific(Date date, int hour, int minute, int second) {
        // Year, month and day are read in UTC, so the result keeps the UTC day even when the local
        // day differs.
        DateTime dt = new DateTime(date, DateTimeZone.UTC);
        DateTime timeStamp = new DateTime(dt.getYear(), dt.getMonthOfYear(), dt.getDayOfMonth(),
                hour, minute, second, DateTimeZone.UTC);

        return timeStamp.toDate();
    }

    public static void main(String[] args) {
        Date d = new Date();
        final long now = d.getTime();
        System.out.println("Now=" + d + ". millis:" + now);

        final int nowInSeconds = DateUtils.fromDateToEpochTimeUtcSeconds(d);
        System.out.println("Now seconds=" + nowInSeconds);

        final Date d2 = DateUtils.fromEpochTimeUtcSecondsToDate(nowInSeconds);

        System.out.println("returned date:" + d2);
    }
}
