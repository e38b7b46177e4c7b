/*
 * An immutable holder of one destination. BackupJobConfig builds one for each destination it is
 * given and hands them out through getBackupSetRefs.
 */
package com.alrero.backup;

import com.ixdaria.obx.cxp.cloud.AbstractDestination;

/** One destination of a backup job, as the job's destination commands share it. */
final class BackupSetRef
{
	private final AbstractDestination destination;

	BackupSetRef(AbstractDestination destination)
	{
		this.destination = destination;
	}

	AbstractDestination getDestination()
	{
		return destination;
	}
}
