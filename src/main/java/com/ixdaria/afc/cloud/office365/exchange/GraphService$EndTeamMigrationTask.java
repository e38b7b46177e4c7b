/*
 * Ends the migration of a whole team when executed; the team id is the only input.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task returning the Boolean from doEndMigrateTeamsGroup for teamId as execute's Object result.
 */
class GraphService$EndTeamMigrationTask extends GraphTask
{
	@Override
	public Object execute() throws RestClientException
	{
		return endTeamMigration();
	}

	public Boolean endTeamMigration() throws RestClientException
	{
		// A caller that unboxes execute's result gets a NullPointerException if
		// doEndMigrateTeamsGroup returns null.
		return service.doEndMigrateTeamsGroup(teamId);
	}

	GraphService$EndTeamMigrationTask(GraphService graphService, String sTeamId)
	{
		service = graphService;
		teamId = sTeamId;
	}

	final GraphService service;
	final String teamId;
}
