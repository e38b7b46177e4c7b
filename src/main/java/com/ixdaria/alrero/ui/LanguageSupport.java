/*
 * Checks language codes against the JDK's ISO 639 list and builds the default region entry from
 * the JVM's default locale.
 */
package com.ixdaria.alrero.ui;

import com.ixdaria.obcs.RegionEntry;

import java.util.Arrays;
import java.util.Locale;

/**
 * The languages the screens accept: a code such as "en" or "zh_TW" whose language is an ISO 639
 * language. The default region is this computer's locale.
 */
public class LanguageSupport
{
	public static boolean isSupported(String language)
	{
		// Only the part before the first underscore is checked: "zh_TW" passes because "zh" is
		// listed, whatever the region part says. The list is lower case, so "EN" fails, and an
		// empty code fails too.
		return language != null && Arrays.asList(Locale.getISOLanguages()).contains(language.split("_")[0]);
	}

	public static RegionEntry getDefaultRegion()
	{
		Locale l = Locale.getDefault();
		// The language's name in the language itself, e.g. "Deutsch" for a German default locale,
		// paired with its code.
		return new RegionEntry(l.getDisplayLanguage(l), l.getLanguage());
	}
}
