package com.renronor.share;

/**
 * An item of a SharePoint list, known by its item id.
 */
public class ListItem
{
    private final int id;

    public ListItem( int id )
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
