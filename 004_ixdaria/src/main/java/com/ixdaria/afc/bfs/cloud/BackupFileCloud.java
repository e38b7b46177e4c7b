package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.obx.cxp.cloud.AbstractDestination;

/**
 * Where the backup files of a set go: one destination of the set.
 */
public class BackupFileCloud
{
	private final AbstractDestination destination;

	public BackupFileCloud(AbstractDestination destination)
	{
		this.destination = destination;
	}

	public AbstractDestination getDestination()
	{
		return destination;
	}
}
