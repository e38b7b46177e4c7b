package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListUsersResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task that fetches the next page of users for userId. execute returns the ListUsersResponse as an
 * Object.
 */
class GraphService$NextUsersPageTask extends GraphTask
{
	final GraphService service;
	final String userId;

	@Override
	public Object execute()
		throws RestClientException
	{
		return listUsers();
	}

	public ListUsersResponse listUsers()
		throws RestClientException
	{
		return service.fetchNextPageOfUsers(userId);
	}

	GraphService$NextUsersPageTask(GraphService graphService, String s)
	{
		service = graphService;
		userId = s;
	}

}
