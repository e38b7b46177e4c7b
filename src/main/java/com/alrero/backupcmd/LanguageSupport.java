/*
 * Passes a trimmed language code to UiLanguage, ignoring null and blank codes so that the current
 * language stays.
 */
package com.alrero.backupcmd;

/**
 * Sets the language of the messages from the profile (see UiLanguage).
 */
public final class LanguageSupport
{
  private LanguageSupport()
  {
  }

  /** Takes the given language code; null or empty keeps the current language. */
  public static void setLanguage(String lang)
  {
    if (lang != null && !"".equals(lang.trim()))
    {
      UiLanguage.setLanguage(lang.trim());
    }
  }
}
