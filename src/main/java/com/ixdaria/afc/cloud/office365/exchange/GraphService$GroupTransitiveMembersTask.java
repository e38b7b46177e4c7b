/*
 * Fetches one page of a group's transitive members when executed, through
 * listGroupTransitiveMembersPage.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListUsersResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task returning one page from listGroupTransitiveMembersPage for groupId, typed as
 * ListUsersResponse.
 */
class GraphService$GroupTransitiveMembersTask extends GraphTask
{

	@Override
	public Object execute() throws RestClientException
	{
		return listGroupTransitiveMembers();
	}

	public ListUsersResponse listGroupTransitiveMembers() throws RestClientException
	{
		// Returns the same ListUsersResponse type as the member and owner tasks, so a caller can
		// treat the three kinds of page alike.
		return service.listGroupTransitiveMembersPage(groupId);
	}

	GraphService$GroupTransitiveMembersTask(GraphService graphService, String sGroupId)
	{
		service = graphService;
		groupId = sGroupId;
	}

	final GraphService service;
	final String groupId;
}
