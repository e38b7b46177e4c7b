/*
 * Bundles a chat id, a message id and a list of resource ids so that fetchHostedContents can run
 * later as a GraphTask. Running it returns the Map from GraphService.fetchHostedContents, which
 * holds one ListChatMessageHostedContentsResponse per String key.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessageHostedContentsResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.List;
import java.util.Map;

/**
 * Encapsulates the logic for fetching chat message hosted contents<br>
 */
class GraphService$HostedContentsTask extends GraphTask
{

    final String chatId;

    final String messageId;

    /**
     * Stored by reference, so changes made to the list before call() runs are seen by the fetch.
     */
    final List resourceIds;

    final GraphService service;

    /**
     * No copies are made and nothing is checked, so null or empty values pass straight to
     * fetchHostedContents.
     */
    GraphService$HostedContentsTask( GraphService service, String chatId, String messageId, List resourceIds )
    {
        this.service = service;
        this.chatId = chatId;
        this.messageId = messageId;
        this.resourceIds = resourceIds;
    }

    public Map<String, ListChatMessageHostedContentsResponse> fetchHostedContents()
        throws RestClientException
    {
        // resourceIds is a raw List, so nothing in this task limits its element type.
        return this.service
            .fetchHostedContents( this.chatId, this.messageId, this.resourceIds );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        // Returns the map from fetchHostedContents as a plain Object, so callers must cast it
        // back.
        return this.fetchHostedContents();
    }
}
