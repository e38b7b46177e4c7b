/*
 * Builds log text: a bracketed source followed by space-separated parts, or a timestamped debug
 * line.
 */
package com.ixdaria.obcs;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats log and error lines as "[source] message".
 */
public class LogFormatter
{
	public static String format(String source, Object... parts)
	{
		StringBuilder sb = new StringBuilder("[").append(source).append("]");
		for (Object part : parts)
			sb.append(' ').append(part instanceof Throwable ? ((Throwable) part).getMessage() : part);
		return sb.toString();
	}

	public static String formatDebug(String source, String message)
	{
		// A new SimpleDateFormat is made per call, because one instance is not safe to share
		// between threads.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()) + " [" + source + "] " + message;
	}
}
