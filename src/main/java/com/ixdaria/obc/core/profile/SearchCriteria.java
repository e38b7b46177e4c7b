/*
 * Carries a restore listing search as three immutable strings: the pattern, how to read it and
 * where to look. Nothing here checks or interprets them; that is left to the code doing the match.
 */
package com.ixdaria.obc.core.profile;

/** A search of a restore listing: the name pattern, its type ("REGEX" or wildcards) and its scope. */
public final class SearchCriteria
{
    private final String pattern;
    private final String patternType;
    private final String searchScope;

    public SearchCriteria(String pattern, String patternType, String searchScope)
    {
        this.pattern = pattern;
        this.patternType = patternType;
        this.searchScope = searchScope;
    }

    public final String getPattern()
    {
        return pattern;
    }

    public final String getPatternType()
    {
        return patternType;
    }

    public final String getSearchScope()
    {
        return searchScope;
    }
}
