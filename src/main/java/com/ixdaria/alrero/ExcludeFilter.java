/*
 * Inverse of the shared pattern match in ListFilter: accept is true exactly when matchesAny is
 * false.
 */
package com.ixdaria.alrero;

/**
 * Drops the paths that match one of its patterns.
 */
public class ExcludeFilter extends ListFilter
{
    public ExcludeFilter(String[] patterns)
    {
        super(patterns);
    }

    @Override
    public boolean accept(String path)
    {
        return !matchesAny(path);
    }
}
