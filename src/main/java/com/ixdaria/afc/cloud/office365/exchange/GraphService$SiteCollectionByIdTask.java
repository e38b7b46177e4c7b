/*
 * Lets the task runner read one SharePoint site by id. execute() calls fetchSiteCollection, which
 * has the service's executeRequest GET /sites/{siteId} and map the JSON answer.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.restclient.Constant.RestRequest;
import com.ixdaria.afc.cloud.restclient.entity.graphapi.SiteCollectionEntity;

/**
 * Task issuing a GET for siteId through executeRequest.
 */
class GraphService$SiteCollectionByIdTask extends GraphTask
{
	final GraphService service;
	final String siteId;

	@Override
	public Object execute()
	{
		return fetchSiteCollection();
	}

	/**
	 * The three null arguments are passed as is. The cast throws ClassCastException if another
	 * type comes back.
	 */
	public SiteCollectionEntity fetchSiteCollection()
	{
		// With no body, sub-path or query, executeRequest builds only the encoded site path.
		// Request failures arrive as CloudRuntimeException.
		return (SiteCollectionEntity) service.executeRequest(RestRequest.GET,
			SiteCollectionEntity.class, null, siteId, null, null);
	}

	GraphService$SiteCollectionByIdTask(GraphService graphService, String sSiteId)
	{
		service = graphService;
		siteId = sSiteId;
	}

}
