/*
 * Wraps one add-member call so it can run as a GraphTask: execute delegates to addTeamMember,
 * which forwards the stored team and user ids to the service and returns its Boolean.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task returning the Boolean from doAddMemberToTeamsGroup(teamId, userId) as execute's Object
 * result.
 */
class GraphService$AddTeamMemberTask extends GraphTask
{
	@Override
	public Object execute() throws RestClientException
	{
		return addTeamMember();
	}

	public Boolean addTeamMember() throws RestClientException
	{
		return service.doAddMemberToTeamsGroup(teamId, userId);
	}

	GraphService$AddTeamMemberTask(GraphService graphService, String sTeamId, String sUserId)
	{
		service = graphService;
		teamId = sTeamId;
		userId = sUserId;
	}

	final GraphService service;
	final String teamId;
	final String userId;
}
