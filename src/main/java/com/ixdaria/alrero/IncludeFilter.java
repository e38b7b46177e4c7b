/*
 * Accepts every path when the pattern list is empty; otherwise a path must match at least one
 * pattern.
 */
package com.ixdaria.alrero;

/**
 * Keeps the paths that match one of its patterns; with no patterns it keeps every path.
 */
public class IncludeFilter extends ListFilter
{
    public IncludeFilter(String[] patterns)
    {
        super(patterns);
    }

    @Override
    public boolean accept(String path)
    {
        return patterns.length == 0 || matchesAny(path);
    }
}
