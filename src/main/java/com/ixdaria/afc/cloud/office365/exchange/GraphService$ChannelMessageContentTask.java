/*
 * Defers one fetch of hosted content in a channel message: the four ids are fixed at construction,
 * and call returns the service's raw RestResponse, leaving the body to the caller.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.cloud.restclient.RestResponse;

/**
 * Task that fetches channel message hosted content as a raw RestResponse, with contentId as a fourth
 * key besides teamId, channelId and messageId.
 */
class GraphService$ChannelMessageContentTask extends GraphTask
{

    final String teamId;

    final String channelId;

    final String messageId;

    final String contentId;

    final GraphService service;

    /**
     * Stores the ids exactly as given; null or empty ids are not rejected here and only reach the
     * service when call runs.
     */
    GraphService$ChannelMessageContentTask( GraphService service, String teamId, String channelId, String messageId,
                     String contentId )
    {
        this.service = service;
        this.teamId = teamId;
        this.channelId = channelId;
        this.messageId = messageId;
        this.contentId = contentId;
    }

    public RestResponse fetchNamedResource() throws RestClientException
    {
        // All four keys are Strings, so the compiler does not check the argument order here.
        return this.service.fetchChannelMessageHostedContent( this.teamId,
                                                                      this.channelId,
                                                                      this.messageId,
                                                                      this.contentId );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        // A RestClientException from the fetch leaves call unchanged; the task neither catches nor
        // wraps it.
        return this.fetchNamedResource();
    }
}
