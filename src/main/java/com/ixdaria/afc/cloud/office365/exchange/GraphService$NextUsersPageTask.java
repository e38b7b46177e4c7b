/*
 * Fetches a page of users for one skip token. skipToken is final, so each further page needs a new
 * task.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListUsersResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task that fetches the next page of users for skipToken. execute returns the ListUsersResponse as an
 * Object.
 */
class GraphService$NextUsersPageTask extends GraphTask
{
	final GraphService service;
	final String skipToken;

	@Override
	public Object execute()
		throws RestClientException
	{
		return listUsers();
	}

	public ListUsersResponse listUsers()
		throws RestClientException
	{
		// The token is forwarded unchanged; a null or empty token reaches fetchNextPageOfUsers as
		// it is.
		return service.fetchNextPageOfUsers(skipToken);
	}

	GraphService$NextUsersPageTask(GraphService graphService, String sSkipToken)
	{
		service = graphService;
		skipToken = sSkipToken;
	}

}
