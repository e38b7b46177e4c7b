package com.ixdaria.afc.cloud.office365.exchange;

/**
 * Task returning the String from fetchSiteCollectionListId(groupId, userId) as execute's result.
 */
class GraphService$SiteCollectionListIdTask extends GraphTask
{

	@Override
	public Object execute()
	{
		return fetchSiteCollectionListId();
	}

	public String fetchSiteCollectionListId()
	{
		return service.fetchSiteCollectionListId(groupId, userId);
	}

	GraphService$SiteCollectionListIdTask(GraphService graphService, String s, String s1)
	{
		service = graphService;
		groupId = s;
		userId = s1;
	}

	final GraphService service;
	final String groupId;
	final String userId;
}
