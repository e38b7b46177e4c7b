/*
 * Wraps one hosted-content download as a GraphTask. The ids captured at construction are passed
 * unchanged to fetchChatMessageHostedContent, and call returns the raw RestResponse without
 * converting it.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.cloud.restclient.RestResponse;

/**
 * Task that fetches a single hosted content as a raw RestResponse, keyed by chatId, messageId and
 * contentId.
 */
class GraphService$ChatMessageContentTask extends GraphTask
{

    final String chatId;

    final String messageId;

    final String contentId;

    final GraphService service;

    GraphService$ChatMessageContentTask( GraphService service, String chatId, String messageId, String contentId )
    {
        this.service = service;
        this.chatId = chatId;
        this.messageId = messageId;
        this.contentId = contentId;
    }

    /**
     * The argument order chatId, messageId, contentId matches the constructor, and all three are
     * Strings, so a swap still compiles.
     */
    public RestResponse fetchResource() throws RestClientException
    {
        return this.service
            .fetchChatMessageHostedContent( this.chatId, this.messageId, this.contentId );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        return this.fetchResource();
    }
}
