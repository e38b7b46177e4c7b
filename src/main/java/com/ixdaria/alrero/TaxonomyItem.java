/*
 * Wraps one listed term store object and answers its values in layers. value, values and
 * properties look first in the info holder set by setInfo, then fall back to the listed item,
 * while getGuid and getId always read the listing's Id. Subclasses supply getMethod, the store
 * method TermStoreUtils uses to reach the object by GUID, and read per-language holders stored
 * through setLabelInfo. Until setInfo is called, every getter reads the listing only.
 */
package com.ixdaria.alrero;

import com.renronor.share.QueryResponse;
import com.renronor.share.ResponseItem;
import com.renronor.share.ResponseItemHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A term store object (group, term set or term) as listed, with the info read for it later. A value
 * is taken from the latest info first, then from the listing.
 */
public abstract class TaxonomyItem
{
    /**
     * The listed item, never replaced; it is the fallback of every lookup and the only source of
     * the id.
     */
    protected final ResponseItem item;
    protected ResponseItemHolder info;
    /**
     * Keyed by language; a second setLabelInfo for the same language replaces the first. Term
     * reads these holders as label lists and TermSet as names.
     */
    protected final Map<String, ResponseItemHolder> labelInfo = new HashMap<String, ResponseItemHolder>();

    protected TaxonomyItem( ResponseItem item )
    {
        this.item = item;
    }

    /** The store method that reaches this object by its GUID. */
    abstract String getMethod();

    /** "/Guid(x)/" as the service writes it, or a plain GUID, gives x. */
    static String toGuid( String id )
    {
        // "/Guid(" is 6 characters and ")/" is 2, so "/Guid(abc)/" gives "abc"; null and any other
        // form come back unchanged.
        if ( id != null && id.startsWith( "/Guid(" ) && id.endsWith( ")/" ) )
        {
            return id.substring( 6, id.length() - 2 );
        }
        return id;
    }

    protected String value( String name )
    {
        // The first info item that has the name wins, in the holder's order; only when none has it
        // is the listing asked.
        if ( info != null )
        {
            for ( ResponseItem i : info.values() )
            {
                if ( i.has( name ) )
                {
                    return i.getString( name );
                }
            }
        }
        return item.getString( name );
    }

    protected List<String> values( String name )
    {
        ResponseItem from = item;
        if ( info != null )
        {
            // Unlike in value, the loop does not stop, so the last info item with the name wins.
            // When neither info nor the listing has the name, the result is null rather than an
            // empty list.
            for ( ResponseItem i : info.values() )
            {
                if ( i.has( name ) )
                {
                    from = i;
                }
            }
        }
        if ( !from.has( name ) )
        {
            return null;
        }
        List<String> ret = new ArrayList<String>();
        QueryResponse list = from.getList( name );
        for ( int i = 0; i < list.size(); i++ )
        {
            ret.add( list.getString( i ) );
        }
        return ret;
    }

    protected Map<String, String> properties( String name )
    {
        // Follows the same last-wins rule but takes the nested item itself; the LinkedHashMap
        // keeps the nested item's key order.
        ResponseItem from = item.getItem( name );
        if ( info != null )
        {
            for ( ResponseItem i : info.values() )
            {
                if ( i.has( name ) )
                {
                    from = i.getItem( name );
                }
            }
        }
        if ( from == null )
        {
            return null;
        }
        Map<String, String> ret = new LinkedHashMap<String, String>();
        for ( String key : from.names() )
        {
            ret.put( key, from.getString( key ) );
        }
        return ret;
    }

    public String getGuid()
    {
        return toGuid( item.getString( "Id" ) );
    }

    public String getId()
    {
        return getGuid();
    }

    public String getName()
    {
        return value( "Name" );
    }

    public String getDescription()
    {
        return value( "Description" );
    }

    public String getOwner()
    {
        return value( "Owner" );
    }

    public String getAvailableForTagging()
    {
        return value( "IsAvailableForTagging" );
    }

    public String getCustomSortOrder()
    {
        return value( "CustomSortOrder" );
    }

    public Map<String, String> getCustomProperties()
    {
        return properties( "CustomProperties" );
    }

    /**
     * The sort order (child ids joined by ':') with each original id replaced by its mapped target
     * id; ids without a mapping stay.
     */
    public String mapCustomSortOrder( String order, Map<String, String> idMapping )
    {
        // For "a:b:c" with a mapped to x, the result is "x:b:c"; b and c stay because they have no
        // mapping.
        if ( order == null || idMapping == null )
        {
            return order;
        }
        StringBuilder sb = new StringBuilder();
        for ( String id : order.split( ":" ) )
        {
            String mapped = idMapping.get( id );
            sb.append( sb.length() == 0 ? "" : ":" ).append( mapped != null ? mapped : id );
        }
        return sb.toString();
    }

    public void setInfo( ResponseItemHolder info )
    {
        this.info = info;
    }

    public void setLabelInfo( String language, ResponseItemHolder labelInfo )
    {
        this.labelInfo.put( language, labelInfo );
    }
}
