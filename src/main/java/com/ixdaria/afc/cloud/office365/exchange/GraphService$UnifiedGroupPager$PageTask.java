/*
 * Lets the task runner fetch one page of Unified groups for GraphService$UnifiedGroupPager through
 * the service's listUnifiedGroups.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListGroupsResponse;

/**
 * Cached unified group page request that uses the owner's skip token at call time.
 */
class GraphService$UnifiedGroupPager$PageTask extends GraphTask
{

    final GraphService$UnifiedGroupPager owner;

    GraphService$UnifiedGroupPager$PageTask( GraphService$UnifiedGroupPager owner )
    {
        this.owner = owner;
    }

    public ListGroupsResponse requestGroups()
    {
        // The service filters on groupTypes containing Unified. A null or empty token requests the
        // first page.
        return this.owner.service.listUnifiedGroups( this.owner.sSkipToken );
    }

    /** {@inheritDoc} */
    @Override
    public Object call()
    {
        return this.requestGroups();
    }
}
