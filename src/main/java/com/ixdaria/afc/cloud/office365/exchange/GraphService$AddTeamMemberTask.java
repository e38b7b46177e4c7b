package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task returning the Boolean from doAddMemberToTeamsGroup(groupId, userId) as execute's Object
 * result.
 */
class GraphService$AddTeamMemberTask extends GraphTask
{
	@Override
	public Object execute() throws RestClientException
	{
		return hasAccess();
	}

	public Boolean hasAccess() throws RestClientException
	{
		return service.doAddMemberToTeamsGroup(groupId, userId);
	}

	GraphService$AddTeamMemberTask(GraphService graphService, String s, String s1)
	{
		service = graphService;
		groupId = s;
		userId = s1;
	}

	final GraphService service;
	final String groupId;
	final String userId;
}
