/*
 * The hosted-content pager passes this task to the service cache; running it repeats the pager's
 * listChatMessageHostedContents request.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessageHostedContentsResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Cached request for a chat message's hosted contents.
 */
class GraphService$HostedContentPager$PageTask extends GraphTask
{

    /**
     * The pager's sChatId, sMessageId and service are not final, so the task uses the values they
     * hold when it runs, not when it is created.
     */
    final GraphService$HostedContentPager owner;

    GraphService$HostedContentPager$PageTask( GraphService$HostedContentPager owner )
    {
        this.owner = owner;
    }

    public ListChatMessageHostedContentsResponse requestMessageContents() throws RestClientException
    {
        // Chat and message ids are read from the owner when the task runs; this request takes no
        // skip token.
        return this.owner.service
            .listChatMessageHostedContents( this.owner.sChatId, this.owner.sMessageId );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        // Returns the response as an Object; the pager returns it through cache.run.
        return this.requestMessageContents();
    }
}
