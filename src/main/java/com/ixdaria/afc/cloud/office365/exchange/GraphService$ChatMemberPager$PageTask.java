/*
 * The chat member pager's cache task: it holds the pager and, when the cache runs it, lists one
 * page of a chat's members.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListAadUserConversationMembersResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Cached form of the member page request, run through the service cache.
 */
class GraphService$ChatMemberPager$PageTask extends GraphTask
{

    /**
     * Set once in the constructor; the task reaches the service through it, so it needs no service
     * field of its own.
     */
    final GraphService$ChatMemberPager owner;

    GraphService$ChatMemberPager$PageTask( GraphService$ChatMemberPager owner )
    {
        this.owner = owner;
    }

    public ListAadUserConversationMembersResponse requestMembers() throws RestClientException
    {
        // Reads the chat id and skip token from the owner at call time, so it requests the page
        // the iterator is on then.
        return this.owner.service.listChatMembers( this.owner.sChatId, this.owner.sSkipToken );
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws RestClientException
    {
        return this.requestMembers();
    }
}
