/*
 * Turns millisecond timestamps into display text such as relative ages and dates, into a yyyyMMdd
 * number or into local start-of-day millis.
 */
package com.ixsatro.lastest.common;

import android.content.Context;
import android.text.format.DateFormat;

import com.ixsatro.lastest.R;
import com.ixsatro.lastest.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeFormater {

    public static final long ONE_MINUTE = 60000L;
    public static final long ONE_HOUR = 3600000L;
    public static final long ONE_DAY = 86400000L;
    /**
     * ONE_MONTH is 30 days and ONE_YEAR is 365 days, both fixed.
     */
    public static final long ONE_MONTH = 2592000000L;
    public static final long ONE_YEAR = 31536000000L;

    // new的时间判断间隔
    public static final int NEW_INTERVAL = 5 * 60 * 1000; // 5min

    /**
     * A time within 5 minutes either way reads as "just". For older times, 450000 ms (7.5 min)
     * rounds to "8 minutes ago", exactly one hour gives "60 minutes ago", and under a day gives
     * rounded hours. Under 30 days gives rounded days, under 365 days gives MM-dd, and anything
     * older gives yyyy-MM-dd. A future time more than 5 minutes ahead always gets the full date.
     */
    public static String format(Context context, long timeMils) {
        long nowMils = System.currentTimeMillis();
        long interval = nowMils - timeMils;
        String result = "";
        if (Math.abs(interval) < NEW_INTERVAL) {
            result = Utils.getString(context, R.string.just);
        } else if (nowMils >= timeMils) {
            interval = nowMils - timeMils;
            if (interval <= ONE_HOUR) {
                result = Math.round(interval / (double) ONE_MINUTE) + " " + Utils.getString(context, R.string.minutes_ago);
            } else if (interval < ONE_DAY) {
                result = Math.round(interval / (double) ONE_HOUR) + " " + Utils.getString(context, R.string.hours_ago);
            } else if (interval < ONE_MONTH) {
                result = Math.round(interval / (double) ONE_DAY) + " " + Utils.getString(context, R.string.days_ago);
            } else if (interval < ONE_YEAR) {
                result = DateFormat.format("MM-dd", timeMils).toString();
            } else {
                result = DateFormat.format("yyyy-MM-dd", timeMils).toString();
            }
        } else {
            result = DateFormat.format("yyyy-MM-dd", timeMils).toString();
        }
        return result;
    }

    /**
     * Uses the default time zone. Locale.US keeps the digits ASCII so that parseLong succeeds, and
     * the eight-digit results sort in calendar order.
     */
    public static long millis2LongDate(long millis) {
        Date date = new Date(millis);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String s = format.format(date);
        return Long.parseLong(s);
    }

    public static String toString(long timeMils) {
        return DateFormat.format("MM-dd k:mm:ss", timeMils).toString();

    }

    public static String toString(String format, long timeMils) {
        return DateFormat.format(format, timeMils).toString();
    }

    /**
     * @return 某月  - - 号  长整型
     */
    public static long getDate(long time) {
        // Returns local midnight of the day containing time, using the default time zone.
        Calendar cd = Calendar.getInstance();
        cd.setTimeInMillis(time);
        int year = cd.get(Calendar.YEAR);
        int month = cd.get(Calendar.MONTH);
        int day = cd.get(Calendar.DAY_OF_MONTH);

        // Clearing unsets the hour, minute, second and millisecond fields before the date is set.
        // Without it they would keep the time of day.
        cd.clear();
        cd.set(year, month, day);

        return cd.getTimeInMillis();
    }

    public static boolean isNew(long millis) {
        // The bound is inclusive here, while format uses a strict bound. A time exactly
        // NEW_INTERVAL away is new here but reads "5 minutes ago" there, and future times count as
        // well.
        return Math.abs(System.currentTimeMillis() - millis) <= NEW_INTERVAL;
    }
}
