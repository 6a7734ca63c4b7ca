/*
 * Formats timestamps in the app's locale and classifies them relative to the current day. The
 * formatting methods build a new formatter on each call. When the pattern is non-empty they use
 * it; otherwise they use a DateFormat style. The day helpers share one static Calendar in the
 * default time zone, and each use overwrites it with setTimeInMillis before reading it.
 */
package app.common;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {
    /**
     * Scratch calendar shared by startOfDay, isTomorrow and isYesterday. Every use resets its time
     * first, so earlier contents never affect a result.
     */
    private static Calendar calendar = Calendar.getInstance();

    /**
     * Truncates to local midnight of the same day, so 14:30:15.250 local becomes 00:00:00.000 on
     * that date.
     */
    public static long startOfDay(long timeStamp) {
        calendar.setTimeInMillis(timeStamp);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * A non-empty pattern wins and both style arguments are ignored. Otherwise the locale's
     * standard date-time format for the two styles is used.
     */
    public static DateFormat getDateTimeFormat(String dateFormat, int style,int timeStyle) {
        Locale locale = LocaleHelper.getInstance().getLocale();
        if (!TextUtils.isEmpty(dateFormat)) {
            return new SimpleDateFormat(dateFormat, locale);
        }
        return DateFormat.getDateTimeInstance(style,timeStyle, locale);
    }

    public static String formatMinutesSeconds(long timeStamp) {
        Date date = new Date(timeStamp);
        // Uses the default locale in UTC. Minutes wrap at 60, so 3,725,000 ms (1 h 2 min 5
        // s) gives "02:05".
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Follows the same rule as getDateTimeFormat, but falls back to a date-only format when no
     * pattern is given.
     */
    public static String formatDate(String dateFormat, int style, long timeStamp) {
        Locale locale = LocaleHelper.getInstance().getLocale();
        DateFormat format;
        if (!TextUtils.isEmpty(dateFormat)) {
            format = new SimpleDateFormat(dateFormat, locale);
        } else {
            format = DateFormat.getDateInstance(style, locale);
        }
        return format.format(new Date(timeStamp));
    }


    public static String formatDateTime(String dateFormat, int dateStyle,int timeStyle, long timeStamp) {
        return getDateTimeFormat(dateFormat, dateStyle, timeStyle).format(new Date(timeStamp));
    }

    public static String formatTime(String dateFormat, int timeStyle, long timeStamp) {
        return getTimeFormat(dateFormat, timeStyle).format(new Date(timeStamp));
    }

    /**
     * An empty timeZone leaves the formatter in the default zone. TimeZone.getTimeZone falls back
     * to GMT for an ID it does not recognise.
     */
    public static String formatTimeInZone(String dateFormat, int timeStyle, long timeStamp, String timeZone) {
        DateFormat format = getTimeFormat(dateFormat, timeStyle);
        if (!TextUtils.isEmpty(timeZone)) {
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return format.format(new Date(timeStamp));
    }

    private static DateFormat getTimeFormat(String dateFormat, int timeStyle) {
        Locale locale = LocaleHelper.getInstance().getLocale();
        if (!TextUtils.isEmpty(dateFormat)) {
            return new SimpleDateFormat(dateFormat, locale);
        }
        return DateFormat.getTimeInstance(timeStyle, locale);
    }

    /**
     * True when the timestamp is later than exactly 86,400,000 ms before now, which includes any
     * future timestamp. It counts elapsed time, not calendar days.
     */
    public static boolean isWithinLastDay(long timeStamp) {
        return System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS < timeStamp;
    }

    /**
     * Android's DateUtils.isToday compares calendar days in the default time zone.
     */
    public static boolean isToday(long timeStamp) {
        return DateUtils.isToday(timeStamp);
    }

    /**
     * Compares year, month and day fields instead of millisecond gaps, so 23:59 today and 00:01
     * tomorrow still count as tomorrow.
     */
    public static boolean isTomorrow(long timeStamp) {
        int timestampYear;
        int timestampMonth;
        int timestampDay;
        {
            calendar.setTimeInMillis(timeStamp);
            timestampYear = calendar.get(Calendar.YEAR);
            timestampMonth = calendar.get(Calendar.MONTH);
            timestampDay = calendar.get(Calendar.DAY_OF_MONTH);
        }

        int tomorrowYear;
        int tomorrowMonth;
        int tomorrowDay;
        {
            calendar.setTimeInMillis(System.currentTimeMillis());
            // add rolls over month and year, so December 31 becomes January 1 of the next year
            // before the fields are read.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            tomorrowYear = calendar.get(Calendar.YEAR);
            tomorrowMonth = calendar.get(Calendar.MONTH);
            tomorrowDay = calendar.get(Calendar.DAY_OF_MONTH);
        }

        return timestampYear == tomorrowYear && timestampMonth == tomorrowMonth && timestampDay == tomorrowDay;
    }

    /**
     * Mirrors isTomorrow, comparing calendar fields against now minus one day.
     */
    public static boolean isYesterday(long timeStamp) {
        int timestampYear;
        int timestampMonth;
        int timestampDay;
        {
            calendar.setTimeInMillis(timeStamp);
            timestampYear = calendar.get(Calendar.YEAR);
            timestampMonth = calendar.get(Calendar.MONTH);
            timestampDay = calendar.get(Calendar.DAY_OF_MONTH);
        }

        int yesterdayYear;
        int yesterdayMonth;
        int yesterdayDay;
        {
            calendar.setTimeInMillis(System.currentTimeMillis());
            // A negative add crosses boundaries the same way, so March 1 becomes the last day of
            // February, including February 29 in a leap year.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            yesterdayYear = calendar.get(Calendar.YEAR);
            yesterdayMonth = calendar.get(Calendar.MONTH);
            yesterdayDay = calendar.get(Calendar.DAY_OF_MONTH);
        }

        return timestampYear == yesterdayYear && timestampMonth == yesterdayMonth && timestampDay == yesterdayDay;
    }
}
