package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task whose resolveChannelKey returns the String from doMigrateTeamsGroup for the group, channel
 * and message ids. execute returns it unchanged.
 */
class GraphService$MigrateTeamTask extends GraphTask
{

	@Override
	public Object execute() throws RestClientException
	{
		return resolveChannelKey();
	}

	public String resolveChannelKey() throws RestClientException
	{
		return service.doMigrateTeamsGroup(groupId, channelId, messageId);
	}

	GraphService$MigrateTeamTask(GraphService graphService, String s, String s1, String s2)
	{
		service = graphService;
		groupId = s;
		channelId = s1;
		messageId = s2;
	}

	final GraphService service;
	final String groupId;
	final String channelId;
	final String messageId;
}
