/*
 * Pages through all groups with their transitiveMembers expanded. The inherited iterator calls
 * fetchPage, which asks the service's listGroupsWithTransitiveMembers for the page after the
 * inherited sSkipToken. With a task runner, the request runs inside a PageTask that reads the
 * token from this pager when it executes. Failures leave only as RestClientException.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.GroupIterator;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListGroupsResponse;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListResourceResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Iterates groups with transitive members; shaped like the unified group iterator, but with a
 * different service call and cache key.
 */
class GraphService$TransitiveMemberGroupPager extends GroupIterator
{

    /**
     * Supplies the request method and the optional runner; every PageTask built here reaches it
     * through this pager.
     */
    final GraphService service;

    GraphService$TransitiveMemberGroupPager( GraphService service )
    {
        this.service = service;
    }

    protected ListGroupsResponse requestGroupsTransitive() throws RestClientException
    {
        // Runner key and error name. A failure with message x becomes
        // "[GraphService.listGroupsWithTransitiveMembers] Failed. x".
        String sMethodName = "GraphService.listGroupsWithTransitiveMembers";
        String sErrPrefix = "[" + sMethodName + "] Failed. ";
        try
        {
            // Bypasses the cache when none is set; otherwise runs under
            // "GraphService.listGroupsWithTransitiveMembers".
            if ( this.service.cache == null )
            {
                // A failed request surfaces from the service as CloudRuntimeException, which the
                // Throwable branch wraps.
                return this.service.listGroupsWithTransitiveMembers( this.sSkipToken );
            }
            else
            {
                return this.service.cache.run( sMethodName, new GraphService$TransitiveMemberGroupPager$PageTask( this ) );
            }
        }
        catch ( RestClientException e )
        {
            throw e;
        }
        catch ( Throwable e )
        {
            // Wraps other failures and keeps the cause, while RestClientException passes through
            // unchanged.
            throw new RestClientException( sErrPrefix + e.getMessage(), e );
        }
    }

    @Override
    protected ListResourceResponse fetchPage() throws RestClientException
    {
        return this.requestGroupsTransitive();
    }
}
