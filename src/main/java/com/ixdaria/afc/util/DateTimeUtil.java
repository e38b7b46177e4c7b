/*
 * Builds each formatter per call from a pattern and an optional locale and time zone; the many
 * short names are aliases that end in format, formatInTimeZone, parseWithLocale or formatCalendar,
 * which hold the only logic. Without a time zone, text uses the default zone, and without a locale
 * the default locale; parsing is strict and reports failure as null rather than an exception.
 */
package com.ixdaria.afc.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time formatting and parsing shared by every part: log time stamps, backup job names
 * ("yyyy-MM-dd-HH-mm-ss") and schedule dates. SimpleDateFormat is not thread safe, so each call
 * makes its own.
 */
public class DateTimeUtil
{
    /** Pattern of a log time stamp. */
    public static final String LOG_PATTERN = "yyyy/MM/dd HH:mm:ss";
    /** Pattern of a backup job name. */
    public static final String JOB_PATTERN = "yyyy-MM-dd-HH-mm-ss";
    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    protected DateTimeUtil()
    {
    }

    /** Current time as "yyyy/MM/dd HH:mm:ss". */
    public static String getTimestamp()
    {
        return format(new Date(), LOG_PATTERN);
    }

    public static String getTimeStamp()
    {
        return getTimestamp();
    }

    /** Current time in brackets with a trailing blank, to start a log line: "[yyyy/MM/dd HH:mm:ss] ". */
    public static String getLogPrefix()
    {
        return "[" + getTimestamp() + "] ";
    }

    public static String getTimePrefix()
    {
        return getLogPrefix();
    }

    public static String timestamp()
    {
        return getLogPrefix();
    }

    public static String getCurrentTimePrefix()
    {
        return getLogPrefix();
    }

    public static String getCurrentTime()
    {
        return getTimestamp();
    }

    public static String formatCurrentTime(Locale locale)
    {
        return format(new Date(), LOG_PATTERN, locale);
    }

    /** The given time as a backup job name ("yyyy-MM-dd-HH-mm-ss"). */
    public static String timestamp(long millis)
    {
        return format(new Date(millis), JOB_PATTERN);
    }

    public static String format(long millis)
    {
        // Same as timestamp(long): the job-name pattern in the default zone.
        return timestamp(millis);
    }

    public static String format(long millis, TimeZone tz)
    {
        // Default locale, the given zone; a null zone falls back to the default zone.
        return formatInTimeZone(new Date(millis), JOB_PATTERN, Locale.getDefault(), tz);
    }

    public static String formatTime(long millis, TimeZone tz)
    {
        return format(millis, tz);
    }

    public static String format(Date date)
    {
        return format(date, LOG_PATTERN);
    }

    public static String format(Date date, String pattern)
    {
        // Default locale and zone; an invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date, String pattern)
    {
        return format(date, pattern);
    }

    public static String formatWithPattern(Date date, String pattern)
    {
        return format(date, pattern);
    }

    public static String format(Date date, String pattern, Locale locale)
    {
        return new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale).format(date);
    }

    public static String formatInTimeZone(Date date, String pattern, Locale locale, TimeZone tz)
    {
        // A null locale or zone falls back to the default one.
        SimpleDateFormat f = new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale);
        if (tz != null)
            f.setTimeZone(tz);
        return f.format(date);
    }

    /** Parses the text with the pattern; null when the text is null or does not match. */
    public static Date parse(String text, String pattern)
    {
        return parseWithLocale(text, pattern, null, null);
    }

    public static Date parseDate(String text, String pattern)
    {
        return parse(text, pattern);
    }

    public static Date parseWithLocale(String text, String pattern, Locale locale, TimeZone tz)
    {
        // A null text or pattern returns null before any formatter is built.
        if (text == null || pattern == null)
            return null;
        SimpleDateFormat f = new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale);
        // Strict parsing rejects out-of-range fields such as a 30th of February or month 13
        // instead of rolling them over, so such text gives null.
        f.setLenient(false);
        if (tz != null)
            f.setTimeZone(tz);
        try
        {
            return f.parse(text.trim());
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    public static Date toDate(long millis)
    {
        return new Date(millis);
    }

    public static Calendar getCalendar()
    {
        // Current time in the default zone and locale.
        return Calendar.getInstance();
    }

    public static Calendar newCalendar()
    {
        return getCalendar();
    }

    /** Days of a month; month counts from 1 (January). */
    public static int getDaysInMonth(int month, int year)
    {
        // Calendar months count from 0, hence month - 1; getDaysInMonth(2, y) gives 29 in a leap
        // year and 28 otherwise.
        return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** The backup job name ("yyyy-MM-dd-HH-mm-ss") of the calendar's time in its time zone (the schedules' start). */
    public static String toDateString(Calendar cal)
    {
        return formatCalendar(cal, JOB_PATTERN);
    }

    public static String toDateTimeString(Calendar cal)
    {
        // Gives the same text as toDateString.
        return formatCalendar(cal, JOB_PATTERN);
    }

    private static String formatCalendar(Calendar cal, String pattern)
    {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // Uses the calendar's own zone, so a calendar set to a zone other than the default gives
        // that zone's wall-clock time, not the local one.
        f.setTimeZone(cal.getTimeZone());
        return f.format(cal.getTime());
    }

    /** The time zone of the given ID; the default time zone for an empty or null ID. */
    public static TimeZone parseTimeZone(String id)
    {
        if (id == null || id.trim().length() == 0)
            return TimeZone.getDefault();
        // An ID that TimeZone does not know yields GMT, not an error.
        return TimeZone.getTimeZone(id.trim());
    }
}
