package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.PasswordCredential;

/**
 * Task returning the PasswordCredential from fetchCreateSecret(groupId, userId) as execute's
 * Object result.
 */
class GraphService$CreateSecretTask extends GraphTask
{
	final GraphService service;
	final String groupId;
	final String userId;

	@Override
	public Object execute()
	{
		return getPasswordCredential();
	}

	public PasswordCredential getPasswordCredential()
	{
		return service.fetchCreateSecret(groupId, userId);
	}

	GraphService$CreateSecretTask(GraphService graphService, String s, String s1)
	{
		service = graphService;
		groupId = s;
		userId = s1;
	}

}
