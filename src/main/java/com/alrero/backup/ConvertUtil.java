/*
 * Writes flags as "true"/"false" and reads them back leniently.
 */
package com.alrero.backup;

/** Text forms of stored flags: written as "true"/"false"; "true", "Y", "yes" and "1" read as true. */
public final class ConvertUtil
{
	private ConvertUtil()
	{
	}

	public static String booleanToString(boolean value)
	{
		return value ? "true" : "false";
	}

	public static boolean toBoolean(String value)
	{
		if (value == null)
		{
			return false;
		}
		String v = value.trim();
		// Trims first and ignores case for the words, so " YES " is true; "1" must match exactly,
		// and null or any other text is false.
		return "true".equalsIgnoreCase(v) || "Y".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "1".equals(v);
	}
}
