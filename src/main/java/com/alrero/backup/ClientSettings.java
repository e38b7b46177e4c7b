/*
 * Builds the query parameters that carry the client's OS name and default language on web links.
 */
package com.alrero.backup;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Facts about this client that web links carry.
 */
public final class ClientSettings
{
	private ClientSettings()
	{
	}

	/**
	 * The client's operating system and language as URL query parameters, e.g.
	 * "os=Linux&lang=en".
	 */
	public static String getUrlParameter()
	{
		// URLEncoder encodes a space as "+", so an OS name "Mac OS X" becomes "os=Mac+OS+X".
		return "os=" + URLEncoder.encode(BackupOptions.OS_NAME, StandardCharsets.UTF_8)
			+ "&lang=" + URLEncoder.encode(Locale.getDefault().getLanguage(), StandardCharsets.UTF_8);
	}
}
