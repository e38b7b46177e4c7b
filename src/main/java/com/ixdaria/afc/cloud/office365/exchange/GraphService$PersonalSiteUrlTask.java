/*
 * Looks up a user's personal site URL when executed, using fetchPersonalSiteUrl with the stored
 * userId.
 */
package com.ixdaria.afc.cloud.office365.exchange;

/**
 * Task returning the String from fetchPersonalSiteUrl for userId.
 */
class GraphService$PersonalSiteUrlTask extends GraphTask
{
	final GraphService service;
	final String userId;

	@Override
	public Object execute()
	{
		return getWebUrl();
	}

	public String getWebUrl()
	{
		// Declares no checked exception, so failures can only be unchecked.
		return service.fetchPersonalSiteUrl(userId);
	}

	GraphService$PersonalSiteUrlTask(GraphService graphService, String sUserId)
	{
		service = graphService;
		userId = sUserId;
	}

}
