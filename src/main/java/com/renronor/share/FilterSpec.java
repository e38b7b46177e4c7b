/*
 * Combines the filters with AND: accept asks toFilters for the list on every call and rejects at
 * the first filter that refuses, so with no filters every path passes.
 */
package com.renronor.share;

import com.ixdaria.alrero.ListFilter;

import java.util.List;

/**
 * A filter setting of a list listing, turned into the filters that are applied to each path.
 */
public abstract class FilterSpec
{
    public abstract List<ListFilter> toFilters();

    /**
     * True when every filter of this spec accepts the path.
     */
    public boolean accept(String path)
    {
        for (ListFilter f : toFilters())
        {
            if (!f.accept(path))
            {
                return false;
            }
        }
        return true;
    }
}
