package com.alrero.backupcmd;

import java.util.List;

/**
 * The list result.
 **/
public class ListResult
{
    /**
     * Returns the items.
     * 
     * @return The items.
     */
    public final List getItems()
    {
        return null;
    }
}
