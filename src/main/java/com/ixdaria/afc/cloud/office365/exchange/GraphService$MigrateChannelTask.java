package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.Channel;
import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task passing groupId, teamId, channelName and description to doMigrateTeamsChannel in that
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
		return service.doMigrateTeamsChannel(groupId, teamId, channelName, description);
	}

	GraphService$MigrateChannelTask(GraphService graphService, String s, String s1, String s2, String s3)
	{
		service = graphService;
		groupId = s;
		teamId = s1;
		channelName = s2;
		description = s3;
	}

	final GraphService service;
	final String groupId;
	final String teamId;
	final String channelName;
	final String description;
}
