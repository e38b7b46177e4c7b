/*
 * Ends the migration of one channel of a team when executed, passing teamId before channelId.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task returning the Boolean from doEndMigrateTeamsChannel(teamId, channelId). execute hands it back
 * as an Object.
 */
class GraphService$EndChannelMigrationTask extends GraphTask
{
	@Override
	public Object execute() throws RestClientException
	{
		return endChannelMigration();
	}

	public Boolean endChannelMigration() throws RestClientException
	{
		// The boxed Boolean is returned as received, so whatever doEndMigrateTeamsChannel gives
		// back, null included, reaches execute's caller.
		return service.doEndMigrateTeamsChannel(teamId, channelId);
	}

	GraphService$EndChannelMigrationTask(GraphService graphService, String sTeamId, String sChannelId)
	{
		service = graphService;
		teamId = sTeamId;
		channelId = sChannelId;
	}

	final GraphService service;
	final String teamId;
	final String channelId;
}
