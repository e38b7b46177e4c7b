/*
 * Renders a throwable's printed stack trace as a string, either as is or joined onto one line.
 */
package com.ixdaria.alrero;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack traces as text, for log lines.
 */
public final class StackTraceUtil
{
	private StackTraceUtil()
	{
	}

	public static String getStackTrace(Throwable t)
	{
		return getStackTrace(t, false);
	}

	/**
	 * @param oneLine true: the lines joined with " | " so the trace fits one log line
	 */
	public static String getStackTrace(Throwable t, boolean oneLine)
	{
		if (t == null)
		{
			return "";
		}
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw))
		{
			t.printStackTrace(pw);
		}
		String s = sw.toString().trim();
		// "X: msg\n\tat a.b(C.java:1)" becomes "X: msg | at a.b(C.java:1)", because the whitespace
		// around each line break is swallowed.
		return oneLine ? s.replaceAll("\\s*\\R\\s*", " | ") : s;
	}
}
