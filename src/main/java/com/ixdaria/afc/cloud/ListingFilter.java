/*
 * Tests one entry at a time: the two skip flags come first, then the whole name must match the
 * compiled pattern.
 */
package com.ixdaria.afc.cloud;

import java.util.regex.Pattern;

/**
 * Chooses the entries of a destination listing: names matching the pattern, without temporary
 * (".tmp") and hidden (".") entries when asked.
 */
public class ListingFilter
{
	private final boolean skipTemporary;
	private final boolean skipHidden;
	private final Pattern namePattern;

	public ListingFilter(boolean skipTemporary, boolean skipHidden, String namePattern)
	{
		this.skipTemporary = skipTemporary;
		this.skipHidden = skipHidden;
		// A null pattern becomes ".*", so every name passes; matches() needs the whole name, e.g.
		// "log" does not accept "log.txt".
		this.namePattern = Pattern.compile(namePattern == null ? ".*" : namePattern);
	}

	public boolean accept(FileAttribute entry)
	{
		String name = entry.getName();
		// The suffix and prefix tests are case-sensitive, so ".TMP" is not skipped.
		if (skipTemporary && name.endsWith(".tmp"))
		{
			return false;
		}
		if (skipHidden && name.startsWith("."))
		{
			return false;
		}
		return namePattern.matcher(name).matches();
	}
}
