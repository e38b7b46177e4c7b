package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChannelsResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Cached channel page request for the owner's group.
 */
class GraphService$23$1 extends GraphTask
{

    final GraphService$23 owner;

    GraphService$23$1( GraphService$23 owner )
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
        return this.requestChannels();
    }
}
