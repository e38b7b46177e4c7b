package com.ixdaria.afc.cloud.office365.exchange;

/**
 * Task calling patchApplication(groupId, userId) for its effect. execute always returns null.
 */
class GraphService$PatchApplicationTask extends GraphTask
{
	final GraphService service;
	final String groupId;
	final String userId;

	@Override
	public Object execute()
	{
		return removeUser();
	}

	public Void removeUser()
	{
		service.patchApplication(groupId, userId);
		return null;
	}

	GraphService$PatchApplicationTask(GraphService graphService, String s, String s1)
	{
		service = graphService;
		groupId = s;
		userId = s1;
	}

}
