package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;

/**
 * A cloud file backup task that cannot be subclassed further. The first
 * dispatch command is not used.
 */
public final class CloudBackupTask extends CloudFileBackupTask
{

	public CloudBackupTask(BackupDispatchCmd dispatchCmd, BackupSetType backupSetType, String jobId, String jobType, BackupSetEvent event,
	                       String jobExecutor, BackupDispatchCmd parentCommand, File file, AbstractDestination destination)
			throws IOException
	{
		// Only parentCommand reaches the superclass; dispatchCmd is accepted but never used.
		super(backupSetType, jobId, jobType, event, jobExecutor, parentCommand, file, destination);
	}
}
