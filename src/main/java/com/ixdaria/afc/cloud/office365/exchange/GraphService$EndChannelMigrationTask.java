package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;

/**
 * Task returning the Boolean from doEndMigrateTeamsChannel(groupId, userId). execute hands it back
 * as an Object.
 */
class GraphService$EndChannelMigrationTask extends GraphTask
{
	@Override
	public Object execute() throws RestClientException
	{
		return isMember();
	}

	public Boolean isMember() throws RestClientException
	{
		return service.doEndMigrateTeamsChannel(groupId, userId);
	}

	GraphService$EndChannelMigrationTask(GraphService graphService, String s, String s1)
	{
		service = graphService;
		groupId = s;
		userId = s1;
	}

	final GraphService service;
	final String groupId;
	final String userId;
}
