/*
 * Fetches one page of a group's members when executed. The task keeps no paging state, so each run
 * calls listGroupMembersPage with the same groupId.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.ListUsersResponse;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task returning one page from listGroupMembersPage for groupId, typed as ListUsersResponse.
 */
class GraphService$GroupMembersTask extends GraphTask
{

	@Override
	public Object execute() throws RestClientException
	{
		return listGroupMembers();
	}

	public ListUsersResponse listGroupMembers() throws RestClientException
	{
		// Only this page is returned; any later pages have to be requested separately.
		return service.listGroupMembersPage(groupId);
	}

	GraphService$GroupMembersTask(GraphService graphService, String sGroupId)
	{
		service = graphService;
		groupId = sGroupId;
	}

	final GraphService service;
	final String groupId;
}
