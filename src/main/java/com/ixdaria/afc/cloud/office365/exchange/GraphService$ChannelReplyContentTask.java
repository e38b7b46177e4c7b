/*
 * Defers one fetch of hosted content in a reply to a channel message: the team, channel, message,
 * reply and content ids are fixed at construction, and call runs execute, which returns the raw
 * RestResponse from fetchContents.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.cloud.restclient.RestResponse;

/**
 * Encapsulates the logic for fetching the contents of a drive item<br>
 */
class GraphService$ChannelReplyContentTask extends GraphTask
{

    /**
     * teamId to contentId map by position onto the parameters of fetchContents.
     */
    final String teamId;

    final String channelId;

    final String messageId;

    final String replyId;

    final String contentId;

    /**
     * The fields never change after construction, so running the task again repeats the same
     * request.
     */
    final GraphService service;

    GraphService$ChannelReplyContentTask( GraphService service, String teamId, String channelId, String messageId, String replyId,
                     String contentId )
    {
        this.service = service;
        this.teamId = teamId;
        this.channelId = channelId;
        this.messageId = messageId;
        this.replyId = replyId;
        this.contentId = contentId;
    }

    public RestResponse execute() throws RestClientException
    {
        // All five Strings are forwarded in constructor order, so swapping them at construction
        // compiles but passes the wrong values.
        return this.service.fetchContents( this.teamId, this.channelId, this.messageId, this.replyId,
                                           this.contentId );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        // Widens execute's RestResponse to Object for the task interface; a RestClientException
        // passes through.
        return this.execute();
    }
}
