/*
 * Loads a ResourceBundle lazily for the language UiLanguage reports, and loads it again whenever
 * that language changes; only one bundle is cached at a time. The lookups fall back to the key
 * itself when the bundle or the key is missing. The fixed-arity overloads only wrap their
 * arguments in an array for getMessage(key, args).
 */
package com.alrero.backupcmd;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of one resource bundle in the current UI language (UiLanguage). A key the bundle does
 * not hold is returned as it is; arguments fill the {0}, {1} ... places of the message.
 */
public class BaseMessageBundle
{
  private final String baseName;
  /**
   * Null before the first lookup, or when no bundle exists for the language last tried, which
   * bundleLanguage records.
   */
  private ResourceBundle bundle;
  private String bundleLanguage;

  public BaseMessageBundle(String baseName)
  {
    this.baseName = baseName;
  }

  public final String getBaseName()
  {
    return baseName;
  }

  /**
   * Synchronized because the cached bundle and its language are changed together.
   */
  private synchronized ResourceBundle getBundle()
  {
    String lang = UiLanguage.getLanguage();
    if (bundle == null || !lang.equals(bundleLanguage))
    {
      bundleLanguage = lang;
      // A language such as "zh_TW" becomes Locale("zh", "TW"); one without an underscore, such as
      // "en", becomes a language-only Locale.
      String[] parts = lang.split("_");
      Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
      try
      {
        bundle = ResourceBundle.getBundle(baseName, locale);
      }
      catch (MissingResourceException e)
      {
        // With bundle null, the next call tries to load the bundle again, even for the same
        // language.
        bundle = null;
      }
    }
    return bundle;
  }

  public String getMessage(String key)
  {
    ResourceBundle b = getBundle();
    try
    {
      return b != null ? b.getString(key) : key;
    }
    catch (MissingResourceException e)
    {
      return key;
    }
  }

  public String getMessage(String key, Object[] args)
  {
    String pattern = getMessage(key);
    // A pattern equal to its key means the key was not found (or its text is the key), so the
    // arguments are not formatted into it.
    if (pattern.equals(key) || args == null || args.length == 0)
    {
      // Without arguments the pattern is returned unformatted, so its quotes and braces stay as
      // written; a missing key with arguments gives the key and the list, e.g. "msg.x [a, 3]".
      return args == null || args.length == 0 ? pattern : key + " " + java.util.Arrays.asList(args);
    }
    // MessageFormat treats apostrophes as quotes and fills {n} from args[n].
    return MessageFormat.format(pattern, args);
  }

  /** The message of key in the given locale (e.g. the backup user's), filled with args. */
  public String getMessage(String key, Locale locale, Object[] args)
  {
    try
    {
      // Looks up the bundle for this locale directly instead of using the cached one, so the
      // result does not follow UiLanguage.
      return MessageFormat.format(ResourceBundle.getBundle(baseName, locale).getString(key), args);
    }
    catch (MissingResourceException e)
    {
      // A missing bundle or key in that locale falls back to the UI-language lookup.
      return getMessage(key, args);
    }
  }

  public String getMessage(String key, Object arg1)
  {
    return getMessage(key, new Object[] { arg1 });
  }

  public String getMessage(String key, Object arg1, Object arg2)
  {
    return getMessage(key, new Object[] { arg1, arg2 });
  }

  public String getMessage(String key, Object arg1, Object arg2, Object arg3)
  {
    return getMessage(key, new Object[] { arg1, arg2, arg3 });
  }

  public String getMessage(String key, Object arg1, Object arg2, Object arg3, Object arg4)
  {
    return getMessage(key, new Object[] { arg1, arg2, arg3, arg4 });
  }

  public String getMessage(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
  {
    return getMessage(key, new Object[] { arg1, arg2, arg3, arg4, arg5 });
  }

  public String getMessage(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6)
  {
    return getMessage(key, new Object[] { arg1, arg2, arg3, arg4, arg5, arg6 });
  }

  public String getMessage(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7)
  {
    return getMessage(key, new Object[] { arg1, arg2, arg3, arg4, arg5, arg6, arg7 });
  }

  public String getMessage(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8)
  {
    return getMessage(key, new Object[] { arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8 });
  }

  public String getMessage(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9)
  {
    return getMessage(key, new Object[] { arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9 });
  }

  public String getMessage(String key, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10)
  {
    return getMessage(key, new Object[] { arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10 });
  }

}
