/*
 * Pulls the text of the first Error element out of a server reply line with one precompiled
 * pattern, then unescapes the five predefined XML entities.
 */
package com.ixdaria.afc.cloud;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a reply line of the backup server.
 */
public final class ServerReply
{
	/**
	 * Non-greedy and DOTALL, so the match stops at the first closing tag and may span line breaks;
	 * attributes on the opening tag are allowed.
	 */
	private static final Pattern ERROR = Pattern.compile("<Error(?:\\s[^>]*)?>(.*?)</Error>", Pattern.DOTALL);

	private ServerReply()
	{
	}

	/**
	 * The text of the error the server put in a reply line ("&lt;Reply&gt;&lt;Error&gt;text&lt;/Error&gt;&lt;/Reply&gt;"
	 * gives "text", XML entities decoded), or "" when the line holds none.
	 */
	public static String extractErrorMessage(String reply)
	{
		if (reply == null)
			return "";
		Matcher m = ERROR.matcher(reply);
		if (!m.find())
			return "";
		// "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
			.replace("&amp;", "&");
	}
}
