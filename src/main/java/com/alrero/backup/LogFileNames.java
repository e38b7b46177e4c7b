/*
 * Makes a log file name stamp from the current time.
 */
package com.alrero.backup;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Names of log files: the time a log was started, sortable as text.
 */
public final class LogFileNames
{
	private LogFileNames()
	{
	}

	/**
	 * The current time as yyyy-MM-dd-HH-mm-ss.
	 */
	public static String getTimestamp()
	{
		// Fixed-width, zero-padded fields keep text order and time order in step, in the default
		// time zone. A fresh formatter is made per call because SimpleDateFormat holds state.
		return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
	}
}
