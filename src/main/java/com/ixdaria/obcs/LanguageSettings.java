/*
 * Switches the client language through LanguageSupport and answers what UiLanguage reports
 * afterwards, which may differ from the code asked for.
 */
package com.ixdaria.obcs;

import com.alrero.backupcmd.LanguageSupport;
import com.alrero.backupcmd.UiLanguage;

/** The language of the client: setLanguage takes a code such as "en" and answers the locale now in use. */
public class LanguageSettings
{
	public static String setLanguage(String language)
	{
		LanguageSupport.setLanguage(language);
		return UiLanguage.getLanguage();
	}
}
