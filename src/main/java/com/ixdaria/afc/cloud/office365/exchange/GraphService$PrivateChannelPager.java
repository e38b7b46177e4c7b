/*
 * Pages through the private channels of one team. The inherited iterator calls fetchPage, which
 * issues listPrivateChannels with the stored group id and the iterator's current skip token. When
 * the service has a task runner, the same request is wrapped in a PageTask that reads both fields
 * back from this pager when it runs, so the pager and its tasks share that state. Every failure
 * leaves as RestClientException, either unchanged or wrapped with the method name.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.ChannelIterator;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChannelsResponse;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListResourceResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Encapsulates the logic for iterating over private channel pages for
 * a given group<br>
 */
class GraphService$PrivateChannelPager extends ChannelIterator
{

    /**
     * Fixed at construction and sent with every page request. The service URL-encodes it into the
     * /teams path.
     */
    final String sGroupId;

    /**
     * Supplies both the request method and the optional task runner (its cache field).
     */
    final GraphService service;

    /**
     * Handles the start URL and group id like the standard channel iterator, but its pages come
     * from listPrivateChannels.
     */
    GraphService$PrivateChannelPager( GraphService service, String sStartUrl, String sGroupId )
    {
        super( sStartUrl );
        this.service = service;
        this.sGroupId = sGroupId;
    }

    protected ListChannelsResponse requestPrivateChannels() throws RestClientException
    {
        // Used both as the runner key and in the error prefix built on the next line.
        String sMethodName = "GraphService.listPrivateChannels";
        String sErrPrefix = "[" + sMethodName + "] Failed. ";
        try
        {
            // Calls directly when no cache exists; otherwise the cache runs it under the key
            // "GraphService.listPrivateChannels".
            if ( this.service.cache == null )
            {
                return this.service.listPrivateChannels( this.sGroupId, this.sSkipToken );
            }
            else
            {
                return this.service.cache.run( sMethodName, new GraphService$PrivateChannelPager$PageTask( this ) );
            }
        }
        catch ( RestClientException e )
        {
            throw e;
        }
        catch ( Throwable e )
        {
            // Wraps other failures, e.g. message "x" yields "[GraphService.listPrivateChannels]
            // Failed. x", while RestClientException is rethrown unchanged.
            throw new RestClientException( sErrPrefix + e.getMessage(), e );
        }
    }

    /** {@inheritDoc} */
    @Override
    protected ListResourceResponse fetchPage() throws RestClientException
    {
        // Every page comes from the same request; only the inherited sSkipToken differs between
        // calls.
        return this.requestPrivateChannels();
    }
}
