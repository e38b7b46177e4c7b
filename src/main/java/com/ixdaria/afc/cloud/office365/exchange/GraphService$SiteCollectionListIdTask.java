/*
 * Lets the task runner look up the id of the document library list behind a group's or a user's
 * drive.
 */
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
		// A non-empty groupId takes precedence; userId is used only when groupId is null or empty.
		// The result is null when the answer has no id.
		return service.fetchSiteCollectionListId(groupId, userId);
	}

	GraphService$SiteCollectionListIdTask(GraphService graphService, String sGroupId, String sUserId)
	{
		service = graphService;
		groupId = sGroupId;
		userId = sUserId;
	}

	final GraphService service;
	final String groupId;
	final String userId;
}
