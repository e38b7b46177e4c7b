package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task returning the Boolean from doEndMigrateTeamsGroup for userId as execute's Object result.
 */
class GraphService$EndTeamMigrationTask extends GraphTask
{
	@Override
	public Object execute() throws RestClientException
	{
		return isUserEnabled();
	}

	public Boolean isUserEnabled() throws RestClientException
	{
		return service.doEndMigrateTeamsGroup(userId);
	}

	GraphService$EndTeamMigrationTask(GraphService graphService, String s)
	{
		service = graphService;
		userId = s;
	}

	final GraphService service;
	final String userId;
}
