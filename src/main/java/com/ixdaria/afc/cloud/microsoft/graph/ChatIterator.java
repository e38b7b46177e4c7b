package com.ixdaria.afc.cloud.microsoft.graph;

import com.ixdaria.afc.cloud.microsoft.graph.resource.Chat;
import com.ixdaria.afc.cloud.microsoft.graph.resource.ListChatsResponse;
import com.ixdaria.afc.cloud.office365.exchange.GraphService;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class provides a way to iterate chats from Graph service.
 */

public class ChatIterator implements Iterator
{
    /**
     * GraphService for listing next page of chats.
     */
    private GraphService     service;
    /**
     * Link for Graph service list next page of chats.
     */
    private String           nextLink;
    /**
     * The chat iterator only for current page.
     */
    private Iterator<Chat> chatIterator;

    /**
     * Constructor for this class.
     * @param service GraphService for listing next page of chats.
     * @param listChatsResponse response in the first request of list chats.
     */
    public ChatIterator(GraphService service, ListChatsResponse listChatsResponse)
    {
        // The first page comes from a response that was already fetched, so no request is made
        // here. A null response gives an iterator with nothing to return.
        this.service = service;
        loadPage(listChatsResponse);
    }

    @Override
    public boolean hasNext()
    {
        if (chatIterator != null && chatIterator.hasNext())
        {
            return true;
        }
        // An empty nextLink is treated the same as no link, so no request is made.
        while (service != null && nextLink != null && !"".equals(nextLink))
        {
            try
            {
                // Pages are fetched until one has chats. A page with no chats that carries its own
                // nextLink is followed to the next page.
                loadPage(service.listNextPageOfChats(nextLink));
                if (chatIterator != null && chatIterator.hasNext())
                {
                    return true;
                }
            }
            catch (Throwable t)
            {
                // a failed page request is reported to the caller
                if (t instanceof Error)
                {
                    throw (Error) t;
                }
                if (t instanceof RuntimeException)
                {
                    throw (RuntimeException) t;
                }
                throw new RuntimeException("[ChatIterator.hasNext] Failed to list next page of chats.", t);
            }
        }
        // Clearing both fields makes later hasNext calls return false without sending a request.
        // It also makes nextChat throw.
        nextLink = null;
        chatIterator = null;
        return false;
    }

    /**
     * Returns the next chat in the iteration.
     * @return next chat in the iteration.
     * @exception NoSuchElementException iteration has no more chat.
     */
    public Chat nextChat()
    {
        // nextChat never fetches pages. Call hasNext first, or chats on later pages are not
        // reached and an exhausted page iterator throws.
        if (chatIterator == null)
        {
            throw new NoSuchElementException("[ChatIterator.next] The iteration has no more elements.");
        }
        return chatIterator.next();
    }

    /**
     * Retrieve the iterator and next link from the list chats response.
     * @param listChatsResponse response of a list chats request.
     */
    private void loadPage(ListChatsResponse listChatsResponse)
    {
        // A null response or a null value list leaves chatIterator null. hasNext and nextChat
        // treat that as no more chats.
        nextLink = listChatsResponse != null ? listChatsResponse.getNextLink() : null;
        List<Chat> chatList = listChatsResponse != null ? listChatsResponse.getValue() : null;
        chatIterator = chatList != null ? chatList.iterator() : null;
    }

    /**
     * @throws RuntimeException Not supported because this may cause concurrent
     *                          modification exception.
     */
    @Override
    public void remove()
    {
        throw new RuntimeException(
            "[ChatIterator.remove] Not supported because this may cause concurrent modification exception.");
    }

    @Override
    public Object next()
    {
        // This is a raw Iterator, so next returns Object. nextChat returns the typed Chat.
        return nextChat();
    }

}
