/*
 * The channel pager's cache task: it keeps the pager and, on each run, asks the service for the
 * channel page named by the pager's group id and skip token.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChannelsResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Cached channel page request for the owner's group.
 */
class GraphService$ChannelPager$PageTask extends GraphTask
{

    final GraphService$ChannelPager owner;

    GraphService$ChannelPager$PageTask( GraphService$ChannelPager owner )
    {
        this.owner = owner;
    }

    public ListChannelsResponse requestChannels() throws RestClientException
    {
        // Group id and skip token come from the owner at call time, matching the page the iterator
        // is on.
        return this.owner.service.listChannels( this.owner.sGroupId, this.owner.sSkipToken );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        // A RestClientException from the listing leaves call unchanged.
        return this.requestChannels();
    }
}
