/*
 * Pages through a group's channels for ChannelIterator: the base class gets the start URL and
 * calls fetchPage, which lists the next page with the stored group id and the inherited skip
 * token. With a service cache, the request runs through it as a PageTask; a RestClientException is
 * rethrown unchanged and other throwables are wrapped.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.ChannelIterator;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChannelsResponse;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListResourceResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Encapsulates the logic for iterating over channel pages for a
 * given group<br>
 */
class GraphService$ChannelPager extends ChannelIterator
{

    final String sGroupId;

    final GraphService service;

    /**
     * sStartUrl goes to the base iterator, and the group id is kept here for every page request.
     */
    GraphService$ChannelPager( GraphService service, String sStartUrl, String sGroupId )
    {
        super( sStartUrl );
        this.service = service;
        this.sGroupId = sGroupId;
    }

    protected ListChannelsResponse requestChannels() throws RestClientException
    {
        // For a cause with the message timeout, the error reads "[GraphService.listChannels]
        // Failed. timeout"; a null message gives "Failed. null".
        String sMethodName = "GraphService.listChannels";
        String sErrPrefix = "[" + sMethodName + "] Failed. ";
        try
        {
            // Without a cache the request goes straight to the service; otherwise it runs through
            // the cache under "GraphService.listChannels".
            if ( this.service.cache == null )
            {
                return this.service.listChannels( this.sGroupId, this.sSkipToken );
            }
            else
            {
                return this.service.cache.run( sMethodName, new GraphService$ChannelPager$PageTask( this ) );
            }
        }
        catch ( RestClientException e )
        {
            // Kept apart from the Throwable catch so that Graph errors are not wrapped twice.
            throw e;
        }
        catch ( Throwable e )
        {
            // Other failures become a RestClientException prefixed "[GraphService.listChannels]
            // Failed. ", with the original as the cause.
            throw new RestClientException( sErrPrefix + e.getMessage(), e );
        }
    }

    /** {@inheritDoc} */
    @Override
    protected ListResourceResponse fetchPage() throws RestClientException
    {
        return this.requestChannels();
    }
}
