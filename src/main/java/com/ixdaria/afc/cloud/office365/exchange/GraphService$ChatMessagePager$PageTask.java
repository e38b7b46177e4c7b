/*
 * The chat message pager hands this task to the service cache; running it makes the same
 * listChatMessages request the pager makes when there is no cache.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessagesResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Cached variant of a chat message page request.
 */
class GraphService$ChatMessagePager$PageTask extends GraphTask
{

    /**
     * Holds a live reference to the pager rather than copies of its fields.
     */
    final GraphService$ChatMessagePager owner;

    GraphService$ChatMessagePager$PageTask( GraphService$ChatMessagePager owner )
    {
        this.owner = owner;
    }

    public ListChatMessagesResponse requestMessages() throws RestClientException
    {
        // Chat id and skip token are read from the owner when called, so the current page token is
        // used.
        return this.owner.service.listChatMessages( this.owner.sChatId, this.owner.sSkipToken );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        // call declares only RestClientException, which is the type the pager rethrows without
        // wrapping.
        return this.requestMessages();
    }
}
