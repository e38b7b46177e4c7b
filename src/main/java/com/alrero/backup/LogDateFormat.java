/*
 * Formats a job-statistics time stamp with a new SimpleDateFormat per call, because that class is
 * not safe to share across threads.
 */
package com.alrero.backup;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The time stamps of the job statistics: "yyyy-MM-dd-HH-mm-ss", the form of a job's name. */
public final class LogDateFormat
{
	private LogDateFormat()
	{
	}

	public static String format(Date date)
	{
		return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(date);
	}
}
