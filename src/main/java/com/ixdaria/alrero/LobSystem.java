/*
 * Wraps a ResponseItem and reads the system's id and name from its "Id" and "Name" fields.
 */
package com.ixdaria.alrero;

import com.renronor.share.ResponseItem;

/**
 * A line-of-business system of the site's business data catalog: the external system its content
 * types read from.
 */
public class LobSystem
{
    final ResponseItem item;

    LobSystem( ResponseItem item )
    {
        this.item = item;
    }

    String getId()
    {
        return item.getString( "Id" );
    }

    public String getName()
    {
        return item.getString( "Name" );
    }
}
