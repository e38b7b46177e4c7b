/*
 * Builds a term store description from one reply item and fails early when Id or DefaultLanguage
 * is absent, so neither getter ever returns null. TermStoreUtils uses the store id to reach the
 * store through GetById.
 */
package com.ixdaria.alrero;

import com.renronor.share.QueryResponse;
import com.renronor.share.ResponseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A SharePoint term store: its id, its default language and all its working languages (LCIDs).
 */
public class ServiceId
{
    private final String storeId;
    private final String defaultLcid;
    private final List<String> lcids = new ArrayList<String>();

    /** Reads a term store item of a reply; one without an id or default language is refused. */
    public ServiceId( ResponseItem item )
    {
        // Id is accepted both as "/Guid(x)/" and as a plain GUID, through TaxonomyItem.toGuid.
        storeId = TaxonomyItem.toGuid( item.getString( "Id" ) );
        defaultLcid = item.getString( "DefaultLanguage" );
        if ( storeId == null || defaultLcid == null )
        {
            throw new IllegalArgumentException( "Not a term store: " + item );
        }
        // Without a Languages list the list stays empty; otherwise it keeps the reply's order.
        if ( item.has( "Languages" ) )
        {
            QueryResponse languages = item.getList( "Languages" );
            for ( int i = 0; i < languages.size(); i++ )
            {
                lcids.add( languages.getString( i ) );
            }
        }
    }

    public String getStoreId()
    {
        return storeId;
    }

    public String getDefaultLcid()
    {
        return defaultLcid;
    }

    public List<String> getLcids()
    {
        return lcids;
    }
}
