/*
 * Thin static wrappers over the inherited format, parse and calendar helpers, each picking the
 * pattern for its use; the private constructor keeps the class from being instantiated.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.DateTimeUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time helpers of the jobs and reports, over afc.util.DateTimeUtil. Job IDs and the
 * times kept in job records use the job pattern "yyyy-MM-dd-HH-mm-ss"; times shown to the user
 * the log pattern "yyyy/MM/dd HH:mm:ss".
 */
public final class TimeUtil extends DateTimeUtil
{
	private TimeUtil()
	{
	}

	/** The record form of a time (job pattern). */
	public static String formatMillis(long millis)
	{
		return format(new Date(millis), JOB_PATTERN);
	}

	/** The display form of a time (log pattern). */
	public static String formatTime(long millis)
	{
		return format(new Date(millis), LOG_PATTERN);
	}

	public static String formatDateTime(Date date)
	{
		return format(date, LOG_PATTERN);
	}

	/** Now, in the record form. */
	public static String getCurrentDate()
	{
		return formatMillis(System.currentTimeMillis());
	}

	/**
	 * A job ID or record time (job pattern, or "yyyy-MM-dd HH:mm:ss" / "yyyy/MM/dd HH:mm:ss");
	 * IllegalArgumentException when it is none of them.
	 */
	public static Date parseDateTime(String text)
	{
		// Tries the job pattern, then the dashed form with a space, then the log pattern; a null
		// parse falls through to the next, and only when all three give null is the exception
		// thrown, so null is never returned.
		Date d = parse(text, JOB_PATTERN);
		if (d == null) d = parse(text, "yyyy-MM-dd HH:mm:ss");
		if (d == null) d = parse(text, LOG_PATTERN);
		if (d == null) throw new IllegalArgumentException("[TimeUtil.parseDateTime] Not a time: " + text);
		return d;
	}

	/** A job ID as a time. */
	public static Date parseTime(String jobId)
	{
		// Same path as parseDateTime, so a job ID that is no time throws IllegalArgumentException.
		return parseDateTime(jobId);
	}

	public static void setTimeOfDay(Calendar cal, int hour, int minute, int second, int millis)
	{
		// Only the four time fields are set and the date fields of cal keep their values; for
		// example (cal, 0, 0, 0, 0) moves cal to the start of its day.
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, millis);
	}

	/** Sets the day: month 0-based as in Calendar, day of month 1-based. */
	public static void setDate(Calendar cal, int year, int month, int day)
	{
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
	}

	public static Date addDays(Date date, int days)
	{
		// The calendar from newCalendar supplies the time zone; adding past a month end rolls the
		// month, so 30 January plus 3 days gives 2 February in a non-leap year.
		Calendar cal = newCalendar();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}

	/** More than the given time has passed since the time stamp. */
	public static boolean isExpired(long timestamp, long maxAgeMillis)
	{
		// Strictly greater: a stamp exactly maxAgeMillis old is not yet expired, and with a
		// non-negative maximum a stamp in the future never is.
		return System.currentTimeMillis() - timestamp > maxAgeMillis;
	}

	/** Days of the month (1-12) in the year. */
	public static int daysInMonth(int month, int year)
	{
		return getDaysInMonth(month, year);
	}
}
