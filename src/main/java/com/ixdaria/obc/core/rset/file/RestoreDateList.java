/*
 * An ordered list of restore points; addDate appends a date with no time, and duplicates are kept.
 */
package com.ixdaria.obc.core.rset.file;

import java.util.ArrayList;

/** The dates a restore can go back to. */
public final class RestoreDateList extends ArrayList<RestoreDate>
{
    public RestoreDateList(int initialCapacity, int increment)
    {
        super(initialCapacity);
    }

    public final void addDate(String date)
    {
        add(new RestoreDate(date));
    }
}
