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
		return service.doEndMigrateTeamsChannel(teamId, channelId);
	}

	GraphService$EndChannelMigrationTask(GraphService graphService, String s, String s1)
	{
		service = graphService;
		teamId = s;
		channelId = s1;
	}

	final GraphService service;
	final String teamId;
	final String channelId;
}
