/*
 * Holds the arguments for creating an application until the task runs; building the task sends
 * nothing.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.Application;

/**
 * Task returning the Application from fetchCreateApplication(displayName, signInAudience) as execute's result.
 */
class GraphService$CreateApplicationTask extends GraphTask
{
	final GraphService service;
	final String displayName;
	final String signInAudience;

	@Override
	public Object execute()
	{
		return getApplication();
	}

	public Application getApplication()
	{
		// Neither this method nor execute declares RestClientException, so a failure from
		// fetchCreateApplication can leave only as an unchecked exception.
		return service.fetchCreateApplication(displayName, signInAudience);
	}

	GraphService$CreateApplicationTask(GraphService graphService, String sDisplayName, String sSignInAudience)
	{
		service = graphService;
		displayName = sDisplayName;
		signInAudience = sSignInAudience;
	}

}
