/*
 * Holds one patch entry of the update index and converts it to and from its XML element. load
 * fills the family, the comma lists of OS names, users and excluded users, and the URL; toElement
 * writes them back. User names are matched ignoring case.
 */
package com.alrero.backup;

import java.util.HashSet;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * The patch of an AutoUpdate entry for one OS family ("Windows", "Mac OS" or "NIX"): the exact
 * OS names it supports, the users it is offered to (empty or "*": all) and not offered to, and
 * where it is downloaded. Element: &lt;patch family="NIX" os="Linux,SunOS" url="…" users="*"
 * exclude-users=""/&gt;.
 */
public final class Patch
{
	private String osFamily;
	private HashSet<String> supportedOs = new HashSet<String>();
	private HashSet<String> users = new HashSet<String>();
	private HashSet<String> excludedUsers = new HashSet<String>();
	private String url = "";

	public String getOsFamily()
	{
		return osFamily;
	}

	public HashSet getSupportedOs()
	{
		return supportedOs;
	}

	public String getUrl()
	{
		return url;
	}

	public boolean isUserIncluded(String user)
	{
		// An empty users list or a "*" entry offers the patch to everyone. Otherwise the user must
		// match an entry ignoring case, so "ADMIN" matches "admin".
		return users.isEmpty() || users.contains("*") || contains(users, user);
	}

	public boolean isUserExcluded(String user)
	{
		// An empty exclude list excludes nobody. A null user matches no entry, since
		// equalsIgnoreCase(null) is false.
		return contains(excludedUsers, user);
	}

	private static boolean contains(HashSet<String> set, String user)
	{
		for (String u : set)
			if (u.equalsIgnoreCase(user))
				return true;
		return false;
	}

	public void load(Element e)
	{
		// A missing family attribute stays null, and toElement then leaves it out.
		osFamily = e.getAttributeValue("family");
		supportedOs = split(e.getAttributeValue("os"));
		users = split(e.getAttributeValue("users"));
		excludedUsers = split(e.getAttributeValue("exclude-users"));
		url = e.getAttributeValue("url", "");
	}

	public Element toElement()
	{
		Element e = new Element("patch");
		if (osFamily != null)
			e.setAttribute("family", osFamily);
		// Names are joined in the set's iteration order, so a round trip can reorder them;
		// "Linux,SunOS" may come back as "SunOS,Linux".
		e.setAttribute("os", join(supportedOs));
		e.setAttribute("users", join(users));
		e.setAttribute("exclude-users", join(excludedUsers));
		e.setAttribute("url", url);
		return e;
	}

	private static HashSet<String> split(String list)
	{
		HashSet<String> set = new HashSet<String>();
		// A null attribute gives an empty set. Consecutive commas give no entry, so "a,,b" gives
		// {a, b}, while a blank token as in "a, ,b" adds an empty string after trim.
		if (list != null)
			for (StringTokenizer tk = new StringTokenizer(list, ","); tk.hasMoreTokens();)
				set.add(tk.nextToken().trim());
		return set;
	}

	private static String join(HashSet<String> set)
	{
		return String.join(",", set);
	}
}
