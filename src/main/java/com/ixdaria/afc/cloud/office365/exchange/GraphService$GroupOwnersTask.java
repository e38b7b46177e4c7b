/*
 * Fetches one page of a group's owners when executed. execute goes through listUsersByGroup, which
 * calls listGroupOwnersPage.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListUsersResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task returning one page of owners from listGroupOwnersPage for groupId, typed as
 * ListUsersResponse.
 */
class GraphService$GroupOwnersTask extends GraphTask
{

	@Override
	public Object execute() throws RestClientException
	{
		return listUsersByGroup();
	}

	public ListUsersResponse listUsersByGroup() throws RestClientException
	{
		// The task keeps no skip token, so repeated runs request the same page for groupId.
		return service.listGroupOwnersPage(groupId);
	}

	GraphService$GroupOwnersTask(GraphService graphService, String sGroupId)
	{
		service = graphService;
		groupId = sGroupId;
	}

	final GraphService service;
	final String groupId;
}
