/*
 * Postpones creating a password credential for objectId until the task runs; construction only
 * stores the service and the two strings.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.PasswordCredential;

/**
 * Task returning the PasswordCredential from fetchCreateSecret(objectId, displayName) as execute's
 * Object result.
 */
class GraphService$CreateSecretTask extends GraphTask
{
	final GraphService service;
	final String objectId;
	final String displayName;

	@Override
	public Object execute()
	{
		return getPasswordCredential();
	}

	public PasswordCredential getPasswordCredential()
	{
		// No checked exception is declared here or on execute, so failures from fetchCreateSecret
		// surface only as unchecked exceptions.
		return service.fetchCreateSecret(objectId, displayName);
	}

	GraphService$CreateSecretTask(GraphService graphService, String sObjectId, String sDisplayName)
	{
		service = graphService;
		objectId = sObjectId;
		displayName = sDisplayName;
	}

}
