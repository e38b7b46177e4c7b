/*
 * Lets the task runner fetch one page of groups, with their transitive members expanded, for
 * GraphService$TransitiveMemberGroupPager.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListGroupsResponse;

/**
 * Cached request for a page of groups with transitive members, using the owner's current skip
 * token.
 */
class GraphService$TransitiveMemberGroupPager$PageTask extends GraphTask
{

    final GraphService$TransitiveMemberGroupPager owner;

    GraphService$TransitiveMemberGroupPager$PageTask( GraphService$TransitiveMemberGroupPager owner )
    {
        this.owner = owner;
    }

    public ListGroupsResponse requestGroupsTransitive()
    {
        // No checked exception: the service reports request failures as CloudRuntimeException. A
        // null or empty token requests the first page.
        return this.owner.service.listGroupsWithTransitiveMembers( this.owner.sSkipToken );
    }

    /** {@inheritDoc} */
    @Override
    public Object call()
    {
        return this.requestGroupsTransitive();
    }
}
