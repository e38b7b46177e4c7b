/*
 * JSON wrapper whose "data" array is bound to a list of StorageItem objects; getItems returns it
 * as a raw List, or null when the array is absent.
 */
package com.alrero.backupcmd;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The list result.
 **/
public class ListResult
{
    @JsonProperty("data") private List<StorageItem> data;

    /**
     * Returns the items.
     * 
     * @return The items.
     */
    public final List getItems()
    {
        return data;
    }
}
