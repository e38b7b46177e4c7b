/*
 * Wraps one catalog entity as returned by ProcessQuery, reading its fields from the ResponseItem
 * on demand.
 */
package com.ixdaria.alrero;

import com.renronor.share.ResponseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * An external content type (entity) of the business data catalog, with the LOB system it was listed
 * under (null when it was read on its own).
 */
public class ExternalContentType
{
    /**
     * Package-visible so BusinessDataUtils can read the object identity when deleting the entity.
     */
    final ResponseItem item;
    private final LobSystem lobSystem;

    ExternalContentType( ResponseItem item, LobSystem lobSystem )
    {
        this.item = item;
        this.lobSystem = lobSystem;
    }

    public String getName()
    {
        return item.getString( "Name" );
    }

    public LobSystem getLobSystem()
    {
        return lobSystem;
    }

    public boolean isEnabled()
    {
        // Only the exact string "true" counts; a missing field reads as disabled.
        return "true".equals( item.getString( "IsEnabled" ) );
    }

    List<TypeProperty> getProperties()
    {
        // Builds a fresh list from the Properties sub-item on every call; an entity without that
        // sub-item gives an empty list, and getProperty then returns null.
        List<TypeProperty> ret = new ArrayList<TypeProperty>();
        ResponseItem properties = item.getItem( "Properties" );
        if ( properties != null )
        {
            for ( String name : properties.names() )
            {
                ret.add( new TypeProperty( name, properties.getString( name ) ) );
            }
        }
        return ret;
    }

    /** The property of that name, or null. */
    public TypeProperty getProperty( String name )
    {
        for ( TypeProperty property : getProperties() )
        {
            if ( property.getName().equals( name ) )
            {
                return property;
            }
        }
        return null;
    }
}
