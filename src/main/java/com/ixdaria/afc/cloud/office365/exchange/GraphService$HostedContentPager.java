/*
 * Serves pages of a chat message's hosted contents to ChatMessageHostedContentIterator. fetchPage
 * calls requestMessageContents, which asks GraphService.listChatMessageHostedContents for sChatId
 * and sMessageId. The request is made directly, or through service.cache with a
 * HostedContentPager$PageTask. The three fields are assigned from outside after construction, and
 * no skip token is sent, so each fetch repeats the same request for the same ids.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.ChatMessageHostedContentIterator;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessageHostedContentsResponse;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListResourceResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Encapsulates the logic for iterating over a chat message's hosted
 * contents<br>
 */
class GraphService$HostedContentPager extends ChatMessageHostedContentIterator
{

    /**
     * sChatId, sMessageId and service must all be set before fetchPage, since
     * requestMessageContents dereferences service.
     */
    String sChatId;

    String sMessageId;

    GraphService service;

    protected ListChatMessageHostedContentsResponse requestMessageContents() throws RestClientException
    {
        // Serves as both the cache key and the label in the error prefix; it is not the batch
        // pager's key.
        String sMethodName = "GraphService.listChatMessageHostedContent";
        String sErrPrefix = "[" + sMethodName + "] Failed. ";
        try
        {
            // Uses the cache key "GraphService.listChatMessageHostedContent" when a cache exists
            // and calls the service directly otherwise.
            if ( this.service.cache == null )
            {
                return this.service.listChatMessageHostedContents( this.sChatId,
                                                                   this.sMessageId );
            }
            else
            {
                return this.service.cache.run( sMethodName, new GraphService$HostedContentPager$PageTask( this ) );
            }
        }
        catch ( RestClientException e )
        {
            // Rethrown unchanged, so an existing RestClientException keeps its own message without
            // the prefix.
            throw e;
        }
        catch ( Throwable e )
        {
            // Wraps failures other than RestClientException with that key as the prefix and keeps
            // the cause.
            throw new RestClientException( sErrPrefix + e.getMessage(), e );
        }
    }

    @Override
    protected ListResourceResponse fetchPage() throws RestClientException
    {
        // Each call re-reads service.cache, so the direct or cached path is chosen separately for
        // every page.
        return this.requestMessageContents();
    }

}
