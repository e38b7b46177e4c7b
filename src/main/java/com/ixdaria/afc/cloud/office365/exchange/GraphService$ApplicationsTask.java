package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.microsoft.graph.resource.Application;

import java.util.List;

/**
 * Task returning the application list from fetchApplications(groupId, teamId). It declares
 * CloudException rather than RestClientException.
 */
class GraphService$ApplicationsTask extends GraphTask
{
	final GraphService service;
	final String groupId;
	final String teamId;

	@Override
	public Object execute() throws CloudException {
		return listApplications();
	}

	public List<Application> listApplications() throws CloudException {
		return service.fetchApplications(groupId, teamId);
	}

	GraphService$ApplicationsTask(GraphService graphService, String s, String s1)
	{
		service = graphService;
		groupId = s;
		teamId = s1;
	}

}
