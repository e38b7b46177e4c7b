/*
 * Lets the task runner resolve a sharing URL to its drive item. execute() calls getDriveItem,
 * which hands shareUrl to the service.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.ixdaria.afc.cloud.microsoft.graph.resource.DriveItem;

/**
 * Task returning the DriveItem from fetchShareDriveItem for shareUrl. It declares no checked
 * exceptions.
 */
class GraphService$ShareDriveItemTask extends GraphTask
{
	final GraphService service;
	final String shareUrl;

	@Override
	public Object execute()
	{
		return getDriveItem();
	}

	public DriveItem getDriveItem()
	{
		// The service reports failed requests as CloudRuntimeException, an unchecked type, which
		// is why nothing is declared here.
		return service.fetchShareDriveItem(shareUrl);
	}

	GraphService$ShareDriveItemTask(GraphService graphService, String sShareUrl)
	{
		service = graphService;
		shareUrl = sShareUrl;
	}

}
