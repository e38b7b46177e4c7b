package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.Application;

/**
 * Task returning the Application from fetchCreateApplication(groupId, appId) as execute's result.
 */
class GraphService$CreateApplicationTask extends GraphTask
{
	final GraphService service;
	final String groupId;
	final String appId;

	@Override
	public Object execute()
	{
		return getApplication();
	}

	public Application getApplication()
	{
		return service.fetchCreateApplication(groupId, appId);
	}

	GraphService$CreateApplicationTask(GraphService graphService, String s, String s1)
	{
		service = graphService;
		groupId = s;
		appId = s1;
	}

}
