/*
 * Derives date and time patterns from the JDK's SHORT formats for one locale, building a new
 * format on each call; only this package can construct it.
 */
package com.ixdaria.alrero;

/** How the screens show dates and times: the short patterns of the UI language. */
public class DisplaySettings
{
	private final java.util.Locale locale;

	DisplaySettings(java.util.Locale locale)
	{
		this.locale = locale;
	}

	public String getDateFormat()
	{
		return ((java.text.SimpleDateFormat) java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, locale)).toPattern();
	}

	public String getTimeFormat()
	{
		return ((java.text.SimpleDateFormat) java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, locale)).toPattern();
	}
}
