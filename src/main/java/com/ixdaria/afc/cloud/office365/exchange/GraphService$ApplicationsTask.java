/*
 * Captures a display name and an app id at construction and, when run, passes them unchanged to
 * the service's application fetch, returning its list as the task result.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.microsoft.graph.resource.Application;

import java.util.List;

/**
 * Task returning the application list from fetchApplications(displayName, appId). It declares
 * CloudException rather than RestClientException.
 */
class GraphService$ApplicationsTask extends GraphTask
{
	final GraphService service;
	final String displayName;
	final String appId;

	@Override
	public Object execute() throws CloudException {
		return listApplications();
	}

	public List<Application> listApplications() throws CloudException {
		// The task adds no checks of its own, so any null filter reaches fetchApplications as it
		// is.
		return service.fetchApplications(displayName, appId);
	}

	GraphService$ApplicationsTask(GraphService graphService, String sDisplayName, String sAppId)
	{
		service = graphService;
		displayName = sDisplayName;
		appId = sAppId;
	}

}
