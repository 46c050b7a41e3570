package com.prilemex.wm.utils;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers for reports, warning tasks and bill rules. Day counts work on calendar days in the
 * server's time zone, so the time of day of either date does not matter.
 */
public class DateUtil {

    /**
     * Formats with a SimpleDateFormat pattern, e.g. "yyyy-MM-dd" gives "2024-05-01". A null date
     * gives "".
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // SimpleDateFormat is not thread-safe, so each call builds its own.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Counts the calendar days from startDate to endDate, both days included: 05-01 to 05-03 gives
     * 3, and the same day gives 1. When endDate is before startDate the count is 0 or below (the
     * day before gives 0, two days before gives -1). The warning tasks call it with the deadline
     * and today, so a positive result means today has reached the deadline day. Either date null
     * gives 0.
     */
    public static int countActualDays(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return 0;
        }
        return (int) daysBetween(startDate, endDate) + 1;
    }

    /**
     * Calendar days from startDate to endDate, the start day not counted: 05-01 to 05-03 gives 2,
     * the same day gives 0, and an endDate before startDate gives a negative count. Called with a
     * deadline and today, a positive result is the number of days past the deadline. Either date
     * null gives 0.
     */
    public static int getSubtractDate(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return 0;
        }
        return (int) daysBetween(startDate, endDate);
    }

    /**
     * Adds whole calendar days and keeps the time of day; a negative count goes back. A null date
     * gives null.
     */
    public static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * The same day at 00:00:00.000. A null date gives null.
     */
    public static Date getStartOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static long daysBetween(Date startDate, Date endDate) {
        return ChronoUnit.DAYS.between(toLocalDate(startDate), toLocalDate(endDate));
    }

    // getTime() is used instead of toInstant(), which java.sql.Date does not support.
    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
