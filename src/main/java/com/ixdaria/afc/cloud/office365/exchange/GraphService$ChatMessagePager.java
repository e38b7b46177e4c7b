/*
 * Pulls a single chat's messages page by page for ChatMessageIterator. fetchPage calls
 * requestMessages, which passes sChatId and the inherited sSkipToken to
 * GraphService.listChatMessages. When service.cache is set, the request instead goes through the
 * cache with a ChatMessagePager$PageTask that reads the same fields back from this pager. The chat
 * id and service are final and set by the constructor, so both are in place before any page is
 * fetched.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.ChatMessageIterator;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatMessagesResponse;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListResourceResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Encapsulates the logic for iterating over a chat's messages<br>
 */
class GraphService$ChatMessagePager extends ChatMessageIterator
{

    final String sChatId;

    final GraphService service;

    /**
     * Each instance walks one chat's messages; the chat id is fixed for the iterator's lifetime.
     */
    GraphService$ChatMessagePager( GraphService service, String sChatId )
    {
        this.service = service;
        this.sChatId = sChatId;
    }

    /**
     * service.cache is checked on every page request, not once at construction.
     */
    protected ListChatMessagesResponse requestMessages() throws RestClientException
    {
        String sMethodName = "GraphService.listChatMessages";
        // Example: a NullPointerException whose message is null becomes
        // "[GraphService.listChatMessages] Failed. null", with the original kept as the cause.
        String sErrPrefix = "[" + sMethodName + "] Failed. ";
        try
        {
            // A null cache means a direct request; otherwise the request runs through the cache
            // under "GraphService.listChatMessages".
            if ( this.service.cache == null )
            {
                return this.service.listChatMessages( this.sChatId, this.sSkipToken );
            }
            else
            {
                return this.service.cache.run( sMethodName, new GraphService$ChatMessagePager$PageTask( this ) );
            }
        }
        catch ( RestClientException e )
        {
            // Caught before Throwable so that an existing RestClientException is not wrapped a
            // second time.
            throw e;
        }
        catch ( Throwable e )
        {
            // Other throwables become a RestClientException prefixed
            // "[GraphService.listChatMessages] Failed. ", with the original kept as the cause.
            throw new RestClientException( sErrPrefix + e.getMessage(), e );
        }
    }

    /** {@inheritDoc} */
    @Override
    protected ListResourceResponse fetchPage() throws RestClientException
    {
        // The base iterator's page hook; each call builds a fresh request from the current skip
        // token.
        return this.requestMessages();
    }
}
