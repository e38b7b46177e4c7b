package com.ixdaria.afc.cloud.office365.exchange;

/**
 * Task returning the String from fetchPersonalSiteUrl for path.
 */
class GraphService$PersonalSiteUrlTask extends GraphTask
{
	final GraphService service;
	final String path;

	@Override
	public Object execute()
	{
		return getWebUrl();
	}

	public String getWebUrl()
	{
		return service.fetchPersonalSiteUrl(path);
	}

	GraphService$PersonalSiteUrlTask(GraphService graphService, String s)
	{
		service = graphService;
		path = s;
	}

}
