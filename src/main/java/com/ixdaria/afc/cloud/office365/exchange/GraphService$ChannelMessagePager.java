/*
 * Pages through a channel's messages for ChatMessageIterator: the base class calls fetchPage,
 * which asks the service for the next page with the stored group and channel ids and the inherited
 * delta and skip tokens. When the service has a cache, the request goes through it as a PageTask;
 * either way a RestClientException passes out unchanged and any other Throwable is wrapped in one.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.ChatMessageIterator;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessagesResponse;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListResourceResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Encapsulates the logic for iterating over channel messages for a
 * given channel<br>
 */
class GraphService$ChannelMessagePager extends ChatMessageIterator
{

    final String sGroupId;

    final String sChannelId;

    /**
     * Its cache field is checked on every request, so a cache set after construction is used from
     * the next page on.
     */
    final GraphService service;

    /**
     * Fixed to one group and channel; the delta and skip tokens are inherited fields, read afresh
     * on every request.
     */
    GraphService$ChannelMessagePager( GraphService service, String sGroupId, String sChannelId )
    {
        this.service = service;
        this.sGroupId = sGroupId;
        this.sChannelId = sChannelId;
    }

    protected ListChatMessagesResponse requestChannelMessages() throws RestClientException
    {
        // The same name is the label passed to cache.run and the tag in error messages.
        String sMethodName = "GraphService.listChannelMessagesDelta";
        String sErrPrefix = "[" + sMethodName + "] Failed. ";
        try
        {
            // With no cache set the request goes direct; otherwise it is cached under
            // "GraphService.listChannelMessagesDelta".
            if ( this.service.cache == null )
            {
                return this.service.listChannelMessages( this.sGroupId, this.sChannelId,
                                                         this.sDeltaToken, this.sSkipToken );
            }
            else
            {
                return this.service.cache.run( sMethodName, new GraphService$ChannelMessagePager$PageTask( this ) );
            }
        }
        catch ( RestClientException e )
        {
            // Rethrown as it is, so the Throwable handler below does not wrap it a second time.
            throw e;
        }
        catch ( Throwable e )
        {
            // Other failures get the "[GraphService.listChannelMessagesDelta] Failed. " prefix and
            // keep the original as the cause.
            throw new RestClientException( sErrPrefix + e.getMessage(), e );
        }
    }

    /** {@inheritDoc} */
    @Override
    protected ListResourceResponse fetchPage() throws RestClientException
    {
        return this.requestChannelMessages();
    }
}
