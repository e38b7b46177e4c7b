/*
 * Wraps the reply hosted-content request of GraphService$ReplyHostedContentPager as a GraphTask so
 * the service's task runner can run it. call() returns requestReplies(), which asks the service
 * for the hostedContents of one channel reply using the owner's four ids.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessageHostedContentsResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Cached request for the hosted contents of a channel message reply.
 */
class GraphService$ReplyHostedContentPager$PageTask extends GraphTask
{

    /**
     * The pager whose service and ids the request uses; the task holds no copies of them.
     */
    final GraphService$ReplyHostedContentPager owner;

    GraphService$ReplyHostedContentPager$PageTask( GraphService$ReplyHostedContentPager owner )
    {
        this.owner = owner;
    }

    public ListChatMessageHostedContentsResponse requestReplies() throws RestClientException
    {
        // Group, channel, message and reply ids are all read from the owner at call time, not
        // captured when the task is built.
        return this.owner.service.listReplyContents( this.owner.groupId,
                                                         this.owner.channelId,
                                                         this.owner.messageId,
                                                         this.owner.replyId );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        // The typed response is returned as Object, as the GraphTask contract requires.
        return this.requestReplies();
    }
}
