/*
 * Looks up a site collection for a group and a site name when executed, returning what
 * fetchFirstSiteCollectionPage gives back as an Object.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.cloud.restclient.entity.graphapi.SiteCollectionEntity;

/**
 * Task returning the SiteCollectionEntity from fetchFirstSiteCollectionPage(groupId, siteName). A
 * RestClientException leaves execute unchanged.
 */
class GraphService$GroupSiteCollectionTask extends GraphTask
{
	final GraphService service;
	final String groupId;
	final String siteName;

	@Override
	public Object execute() throws RestClientException
	{
		return getSiteCollection();
	}

	public SiteCollectionEntity getSiteCollection() throws RestClientException
	{
		// groupId is passed before siteName. Both are Strings, so swapping them in the constructor
		// compiles but queries with the wrong values.
		return service.fetchFirstSiteCollectionPage(groupId, siteName);
	}

	GraphService$GroupSiteCollectionTask(GraphService graphService, String sGroupId, String sSiteName)
	{
		service = graphService;
		groupId = sGroupId;
		siteName = sSiteName;
	}

}
