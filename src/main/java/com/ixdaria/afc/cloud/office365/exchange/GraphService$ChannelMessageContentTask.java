package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.cloud.restclient.RestResponse;

/**
 * Task that fetches channel message hosted content as a raw RestResponse, with name as a fourth
 * key besides mailbox, folder id and item id.
 */
class GraphService$ChannelMessageContentTask extends GraphTask
{

    final String mailbox;

    final String folderId;

    final String itemId;

    final String name;

    final GraphService service;

    GraphService$ChannelMessageContentTask( GraphService service, String mailbox, String folderId, String itemId,
                     String name )
    {
        this.service = service;
        this.mailbox = mailbox;
        this.folderId = folderId;
        this.itemId = itemId;
        this.name = name;
    }

    public RestResponse fetchNamedResource() throws RestClientException
    {
        // All four keys are Strings, so the compiler does not check the argument order here.
        return this.service.fetchChannelMessageHostedContent( this.mailbox,
                                                                      this.folderId,
                                                                      this.itemId,
                                                                      this.name );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        return this.fetchNamedResource();
    }
}
