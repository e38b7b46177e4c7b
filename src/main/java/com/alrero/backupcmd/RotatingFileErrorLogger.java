/*
 * Adds exception logging to the rotating logger by queuing each stack-trace line as its own log
 * line.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A rotating log that also takes exceptions: their stack trace is written line by line.
 */
public class RotatingFileErrorLogger extends RotatingFileLogger
{
	public RotatingFileErrorLogger(File file, long maxSize, int maxCount, long flushIntervalMs)
	{
		super(file, maxSize, maxCount, flushIntervalMs);
	}

	public final void logThrowable(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		// Splitting on an optional carriage return handles both CRLF and LF line ends.
		String[] lines = sw.toString().split("\\r?\\n");
		for (int i = 0; i < lines.length; i++)
		{
			log(lines[i]);
		}
	}
}
