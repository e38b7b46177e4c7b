package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.DriveItem;

/**
 * Task returning the DriveItem from fetchShareDriveItem for itemId. It declares no checked
 * exceptions.
 */
class GraphService$49 extends GraphTask
{
	final GraphService service;
	final String itemId;

	@Override
	public Object execute()
	{
		return getDriveItem();
	}

	public DriveItem getDriveItem()
	{
		return service.fetchShareDriveItem(itemId);
	}

	GraphService$49(GraphService graphService, String s)
	{
		service = graphService;
		itemId = s;
	}

}
