/*
 * A term group as TermStoreUtils lists it, reached through GetGroup. Its site-collection flag,
 * managers and contributors are read through the info-then-listing lookup.
 */
package com.ixdaria.alrero;

import com.renronor.share.ResponseItem;

import java.util.List;

/**
 * A term group of the term store.
 */
public class TermGroup extends TaxonomyItem
{
    public TermGroup( ResponseItem item )
    {
        super( item );
    }

    @Override
    String getMethod()
    {
        return "GetGroup";
    }

    /** The group of the site the store was opened for (its site collection group). */
    public boolean isActive()
    {
        return "true".equals( value( "IsSiteCollectionGroup" ) );
    }

    public List<String> getGroupManagers()
    {
        // Null when neither the info nor the listing has the list.
        return values( "GroupManagerPrincipalNames" );
    }

    public List<String> getContributors()
    {
        return values( "ContributorPrincipalNames" );
    }
}
