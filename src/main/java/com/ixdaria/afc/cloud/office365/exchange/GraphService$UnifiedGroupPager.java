/*
 * Walks the tenant's Unified groups one page at a time for iterateUnifiedGroups. fetchPage asks
 * listUnifiedGroups for the page after the inherited sSkipToken. This happens either directly or,
 * when the service has a task runner, inside a PageTask that reads the token from this pager when
 * it runs. Failures other than RestClientException, including the CloudRuntimeException the
 * service throws on a failed request, are rewrapped as RestClientException.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.GroupIterator;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListGroupsResponse;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListResourceResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Encapsulates the logic for iterating over user groups<br>
 */
class GraphService$UnifiedGroupPager extends GroupIterator
{

    /**
     * Provides the request method and the runner, and is shared with every PageTask built from
     * this pager.
     */
    final GraphService service;

    /**
     * Walks unified groups page by page; apart from the service, its only state is the inherited
     * skip token.
     */
    GraphService$UnifiedGroupPager( GraphService service )
    {
        this.service = service;
    }

    protected ListGroupsResponse requestGroups() throws RestClientException
    {
        String sMethodName = "GraphService.listGroups";
        String sErrPrefix = "[" + sMethodName + "] Failed. ";
        try
        {
            // A null cache sends the request directly; otherwise it runs through the cache under
            // the key "GraphService.listGroups".
            if ( this.service.cache == null )
            {
                return this.service.listUnifiedGroups( this.sSkipToken );
            }
            else
            {
                return this.service.cache.run( sMethodName, new GraphService$UnifiedGroupPager$PageTask( this ) );
            }
        }
        catch ( RestClientException e )
        {
            throw e;
        }
        catch ( Throwable e )
        {
            // Failures other than RestClientException get the "[GraphService.listGroups] Failed. "
            // prefix and keep the original as the cause.
            throw new RestClientException( sErrPrefix + e.getMessage(), e );
        }
    }

    @Override
    protected ListResourceResponse fetchPage() throws RestClientException
    {
        // The same request serves every page; only sSkipToken differs.
        return this.requestGroups();
    }

}
