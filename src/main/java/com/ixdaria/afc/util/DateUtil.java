/*
 * Adds a two-pattern format to the DateTimeUtil helpers.
 */
package com.ixdaria.afc.util;

/** Date and time helpers of {@link DateTimeUtil} under the name these callers use. */
public class DateUtil extends DateTimeUtil
{
	/** A date in the date pattern, then the time pattern. */
	public static String format(java.util.Date date, String datePattern, String timePattern)
	{
		// Joins with one blank: "yyyy-MM-dd" and "HH:mm" give "yyyy-MM-dd HH:mm".
		return format(date, datePattern + " " + timePattern);
	}
}
