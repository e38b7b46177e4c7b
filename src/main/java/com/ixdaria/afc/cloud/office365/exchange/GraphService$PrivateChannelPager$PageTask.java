/*
 * Wraps one private-channel page request as a GraphTask so the service's task runner can run it.
 * call() returns requestPrivateChannels(), which goes through owner to reach the service's
 * listPrivateChannels.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChannelsResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Cached private channel page request that reads the group id and skip token from the owner when
 * it runs, not when it is built.
 */
class GraphService$PrivateChannelPager$PageTask extends GraphTask
{

    /**
     * The pager whose fields supply the service and both arguments. If the runner calls call()
     * again, the request uses whatever skip token the owner holds at that moment.
     */
    final GraphService$PrivateChannelPager owner;

    GraphService$PrivateChannelPager$PageTask( GraphService$PrivateChannelPager owner )
    {
        this.owner = owner;
    }

    public ListChannelsResponse requestPrivateChannels() throws RestClientException
    {
        return this.owner.service.listPrivateChannels( this.owner.sGroupId,
                                                       this.owner.sSkipToken );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        return this.requestPrivateChannels();
    }
}
