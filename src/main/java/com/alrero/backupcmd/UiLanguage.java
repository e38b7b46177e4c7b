/*
 * Holds one process-wide language code behind synchronized accessors; getLanguage derives it
 * lazily from the default locale and caches it, and setting null makes the next call derive it
 * again.
 */
package com.alrero.backupcmd;

import java.util.Locale;

/**
 * The language of the user interface and of the messages, as a code such as "en", "zh_CN" or
 * "zh_TW". Until the profile sets one it follows the default locale.
 */
public final class UiLanguage
{
  private static String language = null;

  private UiLanguage()
  {
  }

  public static synchronized String getLanguage()
  {
    if (language == null)
    {
      Locale l = Locale.getDefault();
      String country = l.getCountry();
      // Only Chinese keeps its country: zh with CN gives "zh_CN", en with US gives "en", zh
      // without a country gives "zh".
      language = "zh".equals(l.getLanguage()) && !"".equals(country) ? "zh_" + country : l.getLanguage();
    }
    return language;
  }

  public static synchronized void setLanguage(String lang)
  {
    language = lang;
  }
}
