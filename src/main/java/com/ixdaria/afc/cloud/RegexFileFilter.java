/*
 * Filters names by a regular expression compiled once, inverting the result when it excludes.
 */
package com.ixdaria.afc.cloud;

import java.util.regex.Pattern;

/**
 * Takes the names that match a regular expression (include), or those that don't (exclude).
 */
public class RegexFileFilter implements FileNameFilter
{
	private final boolean include;
	private final Pattern pattern;

	public RegexFileFilter(boolean include, boolean ignoreCase, String regex)
	{
		this.include = include;
		// An invalid expression fails here with PatternSyntaxException, not when names are
		// filtered.
		this.pattern = Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
	}

	public boolean accept(String name)
	{
		// matches() needs the whole name to fit: with ".*\.tmp", "a.tmp" matches, so include true
		// accepts it and include false rejects it, while "a.tmp.bak" does not match.
		return pattern.matcher(name).matches() == include;
	}
}
