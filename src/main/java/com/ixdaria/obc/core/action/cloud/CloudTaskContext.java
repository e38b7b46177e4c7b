package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

/**
 * Holds the destination and the backup set event that a cloud task works with.
 */
public final class CloudTaskContext
{
	private AbstractDestination	destination;
	private BackupSetEvent		backupSetEvent;

	/**
	 * Both values are stored as given, with no null check, and the getters return those same
	 * references.
	 */
	public CloudTaskContext(AbstractDestination destination, BackupSetEvent backupSetEvent)
	{
		this.destination = destination;
		this.backupSetEvent = backupSetEvent;
	}

	public final AbstractDestination getDestination()
	{
		return this.destination;
	}

	public final BackupSetEvent getBackupSetEvent()
	{
		return this.backupSetEvent;
	}
}
