/*
 * Builds a Locale from a language setting by splitting it at underscores.
 */
package com.alrero.backup;

import java.util.Locale;

/**
 * The locale of a language setting: "en", or language and country as "zh_TW".
 */
public final class LocaleUtil
{
	private LocaleUtil()
	{
	}

	public static Locale getLocale(String language)
	{
		String[] parts = language.split("_");
		// "zh_TW" gives Locale("zh", "TW") and "en" gives Locale("en"); any part after the second
		// is ignored.
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}
}
