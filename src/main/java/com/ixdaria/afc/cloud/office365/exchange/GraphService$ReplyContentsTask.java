/*
 * Packages a request for selected hosted contents of a chat reply so the task runner can execute
 * it. call() forwards the stored ids to the service's fetchReplyContents. That method reads the
 * reply's hosted contents once and keeps those whose id is in resourceIds, mapping each kept id to
 * a one-item response. A null resourceIds keeps every content.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessageHostedContentsResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.util.List;
import java.util.Map;

/**
 * Encapsulates the logic for fetching the hosted contents of a chat
 * message reply<br>
 */
class GraphService$ReplyContentsTask extends GraphTask
{

    /**
     * Chat that holds the message; it is URL-encoded into the /chats path by the service.
     */
    final String chatId;

    final String messageId;

    final String replyId;

    /**
     * Kept by reference, so edits to the list before call() runs reach the fetch.
     */
    final List resourceIds;

    final GraphService service;

    GraphService$ReplyContentsTask( GraphService service, String chatId, String messageId, String replyId,
                     List resourceIds )
    {
        this.service = service;
        this.chatId = chatId;
        this.messageId = messageId;
        this.replyId = replyId;
        this.resourceIds = resourceIds;
    }

    /**
     * The map is a LinkedHashMap in the order the contents were listed. Ids in resourceIds that
     * the reply does not have are simply absent.
     */
    public Map<String, ListChatMessageHostedContentsResponse> fetchReplyContents()
        throws RestClientException
    {
        // Arguments go in chat, message, reply, resource id order; the three ids are all Strings,
        // so a swapped order would still compile.
        return this.service.fetchReplyContents( this.chatId, this.messageId, this.replyId,
                                                this.resourceIds );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        return this.fetchReplyContents();
    }
}
