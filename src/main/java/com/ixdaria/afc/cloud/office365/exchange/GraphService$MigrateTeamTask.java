/*
 * Migrates a team when executed, delegating to doMigrateTeamsGroup and returning its String
 * result.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task whose migrateTeam returns the String from doMigrateTeamsGroup for the display name,
 * description and creation time. execute returns it unchanged.
 */
class GraphService$MigrateTeamTask extends GraphTask
{

	@Override
	public Object execute() throws RestClientException
	{
		return migrateTeam();
	}

	public String migrateTeam() throws RestClientException
	{
		// The order differs from the channel task: createdDateTime comes last here, after
		// displayName and description, in both the constructor and this call.
		return service.doMigrateTeamsGroup(displayName, description, createdDateTime);
	}

	GraphService$MigrateTeamTask(GraphService graphService, String sDisplayName, String sDescription, String sCreatedDateTime)
	{
		service = graphService;
		displayName = sDisplayName;
		description = sDescription;
		createdDateTime = sCreatedDateTime;
	}

	final GraphService service;
	final String displayName;
	final String description;
	final String createdDateTime;
}
