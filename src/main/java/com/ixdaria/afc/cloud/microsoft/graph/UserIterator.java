package com.ixdaria.afc.cloud.microsoft.graph;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListUsersResponse;
import com.ixdaria.afc.cloud.microsoft.graph.resource.User;
import com.ixdaria.afc.cloud.office365.exchange.GraphService;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class provides a way to iterate users from Graph service.
 */

public class UserIterator implements Iterator
{
    /**
     * GraphService for listing next page of users.
     */
    private GraphService     service;
    /**
     * The link for Graph service list next page of users.
     */
    private String           nextLink;
    /**
     * The user iterator only for current page.
     */
    private Iterator<User> userIterator;

    /**
     * Constructor for this class.
     * @param service GraphService for listing next page of users.
     * @param listUsersResponse response in the first request of list users.
     */
    public UserIterator(GraphService service, ListUsersResponse listUsersResponse)
    {
        // The first page comes from a response that was already fetched, so no request is made
        // here. A null response gives an iterator with nothing to return.
        this.service = service;
        loadPage(listUsersResponse);
    }

    @Override
    public boolean hasNext()
    {
        if (userIterator != null && userIterator.hasNext())
        {
            return true;
        }
        // An empty nextLink counts as no link, so no further page is requested.
        while (service != null && nextLink != null && !"".equals(nextLink))
        {
            try
            {
                // Pages are fetched until one has users. A page with no users that carries its own
                // nextLink is followed to the next page.
                loadPage(service.listNextPageOfUsers(nextLink));
                if (userIterator != null && userIterator.hasNext())
                {
                    return true;
                }
            }
            catch (Throwable t)
            {
                // a failed page request is reported to the caller
                throw new RuntimeException("[UserIterator.hasNext] Failed to list next page of users.", t);
            }
        }
        // With both fields cleared, later hasNext calls return false without a request, and
        // nextUser throws.
        nextLink = null;
        userIterator = null;
        return false;
    }

    /**
     * Returns the next user in the iteration.
     * @return next user in the iteration.
     * @exception NoSuchElementException iteration has no more user.
     */
    public User nextUser()
    {
        // nextUser never fetches pages. Call hasNext first, or users on later pages are not
        // reached and an exhausted page iterator throws.
        if (userIterator == null)
        {
            throw new NoSuchElementException("[UserIterator.next] The iteration has no more elements.");
        }
        return userIterator.next();
    }

    /**
     * Retrieve the iterator and next link from the list users response.
     * @param listUsersResponse response of a list users request.
     */
    private void loadPage(ListUsersResponse listUsersResponse)
    {
        // A null response or a null value list leaves userIterator null. hasNext and nextUser read
        // that as no more users.
        nextLink = listUsersResponse != null ? listUsersResponse.getNextLink() : null;
        List<User> userList = listUsersResponse != null ? listUsersResponse.getValue() : null;
        userIterator = userList != null ? userList.iterator() : null;
    }

    /**
     * @throws RuntimeException Not supported because this may cause concurrent
     *                          modification exception.
     */
    @Override
    public void remove()
    {
        throw new RuntimeException(
            "[UserIterator.remove] Not supported because this may cause concurrent modification exception.");
    }

    @Override
    public Object next()
    {
        // This is a raw Iterator, so next returns Object. nextUser returns the typed User.
        return nextUser();
    }

}
