package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListUsersResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task returning one page from listGroupMembersPage for teamId, typed as ListUsersResponse.
 */
class GraphService$GroupMembersTask extends GraphTask
{

	@Override
	public Object execute() throws RestClientException
	{
		return listUsersByTeam();
	}

	public ListUsersResponse listUsersByTeam() throws RestClientException
	{
		return service.listGroupMembersPage(teamId);
	}

	GraphService$GroupMembersTask(GraphService graphService, String s)
	{
		service = graphService;
		teamId = s;
	}

	final GraphService service;
	final String teamId;
}
