/*
 * Migrates one channel into a team by calling doMigrateTeamsChannel when executed, and returns the
 * Channel it produces.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.Channel;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task passing teamId, createdDateTime, displayName and description to doMigrateTeamsChannel in that
 * order. The resulting Channel is execute's result.
 */
class GraphService$MigrateChannelTask extends GraphTask
{

	@Override
	public Object execute() throws RestClientException
	{
		return doMigrateTeamsChannel();
	}

	public Channel doMigrateTeamsChannel() throws RestClientException
	{
		return service.doMigrateTeamsChannel(teamId, createdDateTime, displayName, description);
	}

	/**
	 * The constructor takes teamId, createdDateTime, displayName and description in the same order
	 * as the call; with four String parameters, a swap still compiles.
	 */
	GraphService$MigrateChannelTask(GraphService graphService, String sTeamId, String sCreatedDateTime, String sDisplayName, String sDescription)
	{
		service = graphService;
		teamId = sTeamId;
		createdDateTime = sCreatedDateTime;
		displayName = sDisplayName;
		description = sDescription;
	}

	final GraphService service;
	final String teamId;
	/**
	 * Kept as a String and passed on unparsed, so its format is whatever doMigrateTeamsChannel
	 * accepts.
	 */
	final String createdDateTime;
	final String displayName;
	final String description;
}
