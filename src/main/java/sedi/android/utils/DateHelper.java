/*
 * Provides time-unit constants in milliseconds, date patterns for display and for server
 * timestamps, and helpers that test whether a date is today, parse server timestamps, and measure
 * the unsigned gap between two instants.
 */
package sedi.android.utils;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;

public class DateHelper {
    /**
     * The unit sizes are in milliseconds, so DAY comes to 86,400,000.
     */
    public static final long MINUTE = 60 * 1000;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;
    public static final long SECOND = 1 * 1000;

    public static final String SHORT_DATE = "dd.MM";
    public static final String DATE = "dd.MM.yyyy";
    public static final String TIME = "HH:mm";
    public static final String DATE_TIME = "dd.MM.yyyy HH:mm";
    public static final String FULL_DATE_TIME = "dd.MM.yyyy HH:mm:ss";

    public static final String WEB_DATE = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String WEB_DATE_FULL = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String DATE_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Reads the first space-separated token as dd.MM. Day 05 and month 03 become 5 and 3 to match
     * Joda's unpadded numbers. The year is not compared, and a null or malformed input returns
     * false.
     */
    public static boolean isToday(String dateTimeText) {
        try {
            String date = dateTimeText.split(" ")[0];

            String[] sDate = date.split("\\.");
            DateTime now = DateTime.now();

            if (Integer.parseInt(sDate[0]) < 10)
                sDate[0] = sDate[0].replace("0", "");

            if (Integer.parseInt(sDate[1]) < 10)
                sDate[1] = sDate[1].replace("0", "");

            return (String.valueOf(now.getDayOfMonth()).equals(sDate[0]))
                    && String.valueOf(now.getMonthOfYear()).equals(sDate[1]);
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * A null value returns false; otherwise only the calendar dates are compared, and the time of
     * day is ignored.
     */
    public static boolean isToday(DateTime dateTime) {
        return dateTime == null ? false : dateTime.toLocalDate().isEqual(DateTime.now().toLocalDate());
    }

    public static boolean isToday(LocalDateTime dateTime) {
        return dateTime == null ? false : dateTime.toLocalDate().isEqual(DateTime.now().toLocalDate());
    }

    /**
     * Tries the millisecond pattern first, then the plain seconds pattern; if the second parse
     * also fails, its exception reaches the caller.
     */
    public static DateTime getFromWeb(String value) {
        DateTime result;
        try {
            result = DateTime.parse(value, DateTimeFormat.forPattern(WEB_DATE_FULL));
        } catch (Exception ex) {
            result = DateTime.parse(value, DateTimeFormat.forPattern(WEB_DATE));
        }

        return result;
    }

    /**
     * Joda counts only whole minutes, so two instants 90 seconds apart give 1, and the order of
     * the arguments does not matter.
     */
    public static int minutesBetween(DateTime a, DateTime b) {
        return Math.abs(Minutes.minutesBetween(a,b).getMinutes());
    }

    public static int hoursBetween(DateTime a, DateTime b) {
        return Math.abs(Hours.hoursBetween(a,b).getHours());
    }

    public static int secondsBetween(DateTime a, DateTime b){
        return Math.abs(Seconds.secondsBetween(a,b).getSeconds());
    }
}
