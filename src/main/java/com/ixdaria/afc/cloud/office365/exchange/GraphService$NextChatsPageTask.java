/*
 * Fetches a user's next page of chats through fetchNextPageOfChats when the task runs. Unlike the
 * first-page chats task, it passes only the user id.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatsResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Encapsulates the logic for listing the chats of a user<br>
 */
class GraphService$NextChatsPageTask extends GraphTask
{

    final String userId;

    final GraphService service;

    GraphService$NextChatsPageTask( GraphService service, String userId )
    {
        this.service = service;
        this.userId = userId;
    }

    public ListChatsResponse listChats() throws RestClientException
    {
        // Holds only the user id and keeps no page token, so repeated calls pass identical
        // arguments.
        return this.service.fetchNextPageOfChats( this.userId );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        // This task overrides call, while the first-page chats task overrides execute.
        return this.listChats();
    }
}
