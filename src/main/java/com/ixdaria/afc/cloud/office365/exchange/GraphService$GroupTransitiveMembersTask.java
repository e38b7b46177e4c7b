package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListUsersResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task returning one page from listGroupTransitiveMembersPage for roleId, typed as
 * ListUsersResponse.
 */
class GraphService$GroupTransitiveMembersTask extends GraphTask
{

	@Override
	public Object execute() throws RestClientException
	{
		return listUsersByRole();
	}

	public ListUsersResponse listUsersByRole() throws RestClientException
	{
		return service.listGroupTransitiveMembersPage(roleId);
	}

	GraphService$GroupTransitiveMembersTask(GraphService graphService, String s)
	{
		service = graphService;
		roleId = s;
	}

	final GraphService service;
	final String roleId;
}
