/*
 * Formats messages from one resource bundle. The locale is the default, a language code or a given
 * locale, and a missing text falls back to the key followed by its arguments. All four public
 * constants refer to the same single object.
 */
package com.ixdaria.obcs;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Error and status messages of the client, looked up by key in the resource bundle
 * "com.ixdaria.obcs.ErrorMessages" and filled with their arguments ({0}, {1}, ...).
 * One instance serves every name the callers use: instance, INSTANCE, messages and DEFAULT.
 */
public class ErrorMessages
{
	public static final ErrorMessages instance = new ErrorMessages("com.ixdaria.obcs.ErrorMessages");
	public static final ErrorMessages INSTANCE = instance;
	public static final ErrorMessages messages = instance;
	public static final ErrorMessages DEFAULT = instance;

	private final String bundleName;

	protected ErrorMessages(String bundleName)
	{
		this.bundleName = bundleName;
	}

	/**
	 * A key with no text in the bundle comes back as the key itself, followed by its arguments.
	 */
	public String getMessage(String key, Object... args)
	{
		return getMessage(key, Locale.getDefault(), args);
	}

	/** The message in the language of the client's settings (e.g. "en", "zh_TW"). */
	public String getMessage(String key, String language, Object[] args)
	{
		// Underscores become hyphens for forLanguageTag, so "zh_TW" gives the locale zh-TW; a null
		// language means the default locale.
		return getMessage(key, language == null ? null : Locale.forLanguageTag(language.replace('_', '-')), args);
	}

	/** The message in the given locale's text of the bundle. */
	public String getMessage(String key, Locale locale, Object... args)
	{
		String text = null;
		try
		{
			// The bundle is looked up on every call; a missing bundle and a missing key both throw
			// MissingResourceException, which is treated as no text.
			text = ResourceBundle.getBundle(bundleName, locale == null ? Locale.getDefault() : locale).getString(key);
		}
		catch (MissingResourceException e)
		{
		}

		if (text == null)
		{
			StringBuilder sb = new StringBuilder(key);
			// For key X with arguments 5 and "a", the result is "X 5 a".
			for (Object arg : args)
				sb.append(' ').append(arg);
			return sb.toString();
		}
		// Without arguments the text is returned as stored, so quotes and braces are not treated
		// as MessageFormat syntax.
		return args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
