/*
 * Immutable settings of one listing or search. Only the recursion flag, the locale and the
 * destination type have getters.
 */
package com.ixdaria.afc.bfs;

import java.util.Locale;

/**
 * How a file listing or search of a backup set is made and shown: whether it goes below the
 * selected folders, the user's time zone, language and session, the locale that names are
 * compared in, and the type of the destination listed.
 */
public final class FileListOptions
{
	private final boolean recursive;
	private final String timeZoneId;
	private final String userLocale;
	private final String sessionToken;
	private final Locale locale;
	private final String destinationType;

	public FileListOptions(boolean recursive, String timeZoneId, String userLocale, String sessionToken, Locale locale, String destinationType)
	{
		this.recursive = recursive;
		this.timeZoneId = timeZoneId;
		this.userLocale = userLocale;
		this.sessionToken = sessionToken;
		// A null locale takes the JVM default as it is when the options are built, not when they
		// are read.
		this.locale = locale == null ? Locale.getDefault() : locale;
		this.destinationType = destinationType;
	}

	public boolean isRecursive()
	{
		return recursive;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public String getDestinationType()
	{
		return destinationType;
	}
}
