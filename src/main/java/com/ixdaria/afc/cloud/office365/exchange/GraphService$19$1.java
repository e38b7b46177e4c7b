package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListGroupsResponse;

/**
 * Cached request for a page of groups with transitive members, using the owner's current skip
 * token.
 */
class GraphService$19$1 extends GraphTask
{

    final GraphService$19 owner;

    GraphService$19$1( GraphService$19 owner )
    {
        this.owner = owner;
    }

    public ListGroupsResponse requestGroupsTransitive()
    {
        return this.owner.service.listGroupsWithTransitiveMembers( this.owner.sSkipToken );
    }

    /** {@inheritDoc} */
    @Override
    public Object call()
    {
        return this.requestGroupsTransitive();
    }
}
