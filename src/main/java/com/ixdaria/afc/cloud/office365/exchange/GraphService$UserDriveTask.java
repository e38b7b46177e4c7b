/*
 * Lets the task runner fetch the root item of a user's OneDrive through the service's
 * fetchUserDrive.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.DriveItem;

/**
 * Task returning the DriveItem from fetchUserDrive for userId. It declares no checked exceptions.
 */
class GraphService$UserDriveTask extends GraphTask
{
	final GraphService service;
	final String userId;

	@Override
	public Object execute ()
	{
		return getUserDrive();
	}

	public DriveItem getUserDrive()
	{
		// userId is URL-encoded into /users/{id}/drive/root. Failed requests arrive as
		// CloudRuntimeException.
		return service.fetchUserDrive(userId);
	}

	GraphService$UserDriveTask(GraphService graphService, String sUserId)
	{
		service = graphService;
		userId = sUserId;
	}

}
