package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.cloud.restclient.RestResponse;

/**
 * Task that fetches a single hosted content as a raw RestResponse, keyed by mailbox, folder id and
 * item id.
 */
class GraphService$ChatMessageContentTask extends GraphTask
{

    final String mailbox;

    final String folderId;

    final String itemId;

    final GraphService service;

    GraphService$ChatMessageContentTask( GraphService service, String mailbox, String folderId, String itemId )
    {
        this.service = service;
        this.mailbox = mailbox;
        this.folderId = folderId;
        this.itemId = itemId;
    }

    public RestResponse fetchResource() throws RestClientException
    {
        return this.service
            .fetchChatMessageHostedContent( this.mailbox, this.folderId, this.itemId );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        return this.fetchResource();
    }
}
