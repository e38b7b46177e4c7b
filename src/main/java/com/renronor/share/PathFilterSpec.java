package com.renronor.share;

import com.ixdaria.alrero.ExcludeFilter;
import com.ixdaria.alrero.IncludeFilter;
import com.ixdaria.alrero.ListFilter;

import java.util.LinkedList;
import java.util.List;

/**
 * This is a class to hold an include file path pattern list, and an exclude file path pattern list. <br>
 * 
 *
 */
public class PathFilterSpec extends FilterSpec
{
    
    List<String> includePaths = new LinkedList<String>();
    
    List<String> excludePaths = new LinkedList<String>();

    /**
     * This method converts the include file path pattern list and exclude file path pattern list to a list of filter objects.
     * 
     * @return a list of filter objects
     */
    public List<ListFilter> toFilters()
    {
        // Always returns two filters, include first and then exclude, even when a list is empty
        // and its array has length 0. List order is kept in the arrays.
        List<ListFilter> ret = new LinkedList<ListFilter>();
        ret.add( new IncludeFilter( includePaths.toArray( new String[includePaths.size()] ) ) );
        ret.add( new ExcludeFilter( excludePaths.toArray( new String[excludePaths.size()] ) ) );
        return ret;
    }

}
