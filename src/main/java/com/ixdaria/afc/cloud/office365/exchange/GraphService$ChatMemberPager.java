/*
 * Supplies pages of one chat's members to an AadUserConversationMemberIterator. fetchPage
 * delegates to requestMembers, which passes sChatId and the inherited sSkipToken to the
 * GraphService, either directly or through the service's cache. sChatId and service are
 * package-visible and not final, so whoever builds the pager assigns them before the first page is
 * pulled. Any failure from the try block leaves requestMembers as a RestClientException.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.AadUserConversationMemberIterator;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListAadUserConversationMembersResponse;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListResourceResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Encapsulates the logic for iterating over a chat's users<br>
 */
class GraphService$ChatMemberPager extends AadUserConversationMemberIterator
{

    /**
     * Must be set, along with service, before fetchPage runs, because requestMembers dereferences
     * service directly.
     */
    String sChatId;

    GraphService service;

    protected ListAadUserConversationMembersResponse requestMembers() throws RestClientException
    {
        // The same string is the cache key and the label in the error prefix, so renaming it
        // changes both.
        String sMethodName = "GraphService.listChatMembers";
        String sErrPrefix = "[" + sMethodName + "] Failed. ";
        try
        {
            // Without a cache the page is requested directly; with one, the call runs under the
            // key "GraphService.listChatMembers".
            if ( this.service.cache == null )
            {
                return this.service.listChatMembers( this.sChatId, this.sSkipToken );
            }
            else
            {
                return this.service.cache.run( sMethodName, new GraphService$ChatMemberPager$PageTask( this ) );
            }
        }
        catch ( RestClientException e )
        {
            // Rethrown as is, so its message is not prefixed a second time.
            throw e;
        }
        catch ( Throwable e )
        {
            // Other failures are wrapped, e.g. message "timeout" becomes
            // "[GraphService.listChatMembers] Failed. timeout"; a null message gives "Failed.
            // null".
            throw new RestClientException( sErrPrefix + e.getMessage(), e );
        }
    }

    @Override
    protected ListResourceResponse fetchPage() throws RestClientException
    {
        // Each call re-reads service.cache and sSkipToken, so the page returned follows whatever
        // token the base iterator holds at that moment.
        return this.requestMembers();
    }

}
