/*
 * Formats errors and prints debug lines. The level of detail depends on two public flags, either
 * of which turns on stack traces and debug printing.
 */
package com.ixdaria.obcs;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns an error into a log line: its message, or the whole stack trace when debugging.
 */
public class StackTraceFormatter
{
	public static boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.debug"));
	/**
	 * Starts equal to debug; both flags are writable, so callers can turn debugging on at run
	 * time.
	 */
	public static boolean debugEnabled = debug;

	public static String format(Throwable t)
	{
		return format(t, debug || debugEnabled);
	}

	public static String format(Throwable t, boolean withStackTrace)
	{
		if (t == null) return "";
		// The short form is the class name and message, for example "java.io.IOException: Size
		// differs..."; a null message prints as "null".
		if (!withStackTrace) return t.getClass().getName() + ": " + t.getMessage();
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Prints a debug line "[source] message" when debugging is enabled. */
	public static void log(String source, String message)
	{
		if (debug || debugEnabled) System.out.println(LogFormatter.formatDebug(source, message));
	}
}
