/*
 * Static entry points for language-dependent UI settings; initialize must run before screens read
 * UiMessages or MessageRegistry text in the chosen language.
 */
package com.ixdaria.alrero;

import com.alrero.backup.LocaleUtil;
import com.alrero.backupcmd.UiLanguage;
import com.ixdaria.alrero.ui.UiMessages;

import java.util.Locale;

/**
 * Settings of the screens that follow the user's language: initialize() applies the current UI
 * language (UiLanguage, e.g. "en" or "zh_TW") to their message bundles.
 */
public class AppSettings
{
	public static void initialize()
	{
		String[] lang = UiLanguage.getLanguage().split("_");
		// Example: "zh_TW" splits into Locale("zh", "TW") and "en" into Locale("en"); any parts
		// after the second are ignored.
		Locale locale = lang.length > 1 ? new Locale(lang[0], lang[1]) : new Locale(lang[0]);
		UiMessages.messages.setLocale(locale);
		MessageRegistry.messages.setLocale(locale);
	}

	/** The date and time patterns of the current UI language. */
	public static DisplaySettings getDisplaySettings()
	{
		return new DisplaySettings(LocaleUtil.getLocale(UiLanguage.getLanguage()));
	}

	/** Whether a quick start loads its set into the summary page when it is built (setting com.ixdaria.alrero.loadSummary). */
	public static boolean shouldLoadSummary()
	{
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case;
		// an unset property gives false.
		return Boolean.getBoolean("com.ixdaria.alrero.loadSummary");
	}
}
