/*
 * Updates an application with a redirect URI when the task runs; only the side effect of
 * patchApplication matters.
 */
package com.ixdaria.afc.cloud.office365.exchange;

/**
 * Task calling patchApplication(objectId, redirectUri) for its effect. execute always returns null.
 */
class GraphService$PatchApplicationTask extends GraphTask
{
	final GraphService service;
	final String objectId;
	final String redirectUri;

	@Override
	public Object execute()
	{
		return patchApplication();
	}

	/**
	 * The Void return type lets the method supply execute's Object result with null after the
	 * patch call returns.
	 */
	public Void patchApplication()
	{
		service.patchApplication(objectId, redirectUri);
		return null;
	}

	GraphService$PatchApplicationTask(GraphService graphService, String sObjectId, String sRedirectUri)
	{
		service = graphService;
		objectId = sObjectId;
		redirectUri = sRedirectUri;
	}

}
