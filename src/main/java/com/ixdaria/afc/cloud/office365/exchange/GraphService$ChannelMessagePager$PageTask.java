/*
 * The unit of work the channel message pager hands the service cache: it holds only its pager and,
 * when run, requests one page of channel messages for the pager's group, channel and tokens.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessagesResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Cached channel message page request.
 */
class GraphService$ChannelMessagePager$PageTask extends GraphTask
{

    /**
     * The task's only field; the service is reached through it as owner.service, so the request
     * goes to the same service the pager uses.
     */
    final GraphService$ChannelMessagePager owner;

    GraphService$ChannelMessagePager$PageTask( GraphService$ChannelMessagePager owner )
    {
        this.owner = owner;
    }

    public ListChatMessagesResponse requestChannelMessages() throws RestClientException
    {
        // Delta token and skip token are both read from the owner at call time, so each run
        // reflects the iterator's current state.
        return this.owner.service.listChannelMessages( this.owner.sGroupId,
                                                       this.owner.sChannelId,
                                                       this.owner.sDeltaToken,
                                                       this.owner.sSkipToken );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        return this.requestChannelMessages();
    }
}
