package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.DriveItem;

/**
 * Task returning the DriveItem from fetchUserDrive for path. It declares no checked exceptions.
 */
class GraphService$UserDriveTask extends GraphTask
{
	final GraphService service;
	final String path;

	@Override
	public Object execute ()
	{
		return getDriveItemByPath();
	}

	public DriveItem getDriveItemByPath()
	{
		return service.fetchUserDrive(path);
	}

	GraphService$UserDriveTask(GraphService graphService, String s)
	{
		service = graphService;
		path = s;
	}

}
