/*
 * Runs one cloud backup job in two steps on the calling thread: first a system backup task, then a
 * file backup task that can delete temporary files afterwards. Both tasks take this coordinator,
 * which gives them the parent command's context and the destination. interrupt only fires an
 * interrupted-by-user event on the shared event object.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.InterruptibleRunnable;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.DestinationInfo;

import java.io.File;
import java.io.IOException;

class CloudBackupCoordinator implements InterruptibleRunnable, com.ixdaria.afc.util.PoolTask
{
	protected DestinationInfo backupSet;

	protected CloudBackupSetCommand jobContext;

	private CdpSupport        systemTask;
	private EventDrivenBackupTask      cleanupTask;

	protected BackupSetEvent event;

	/** The event under the name the dispatch command uses. */
	protected BackupSetEvent backupEvent;

	public CloudBackupCoordinator(Callback cloudDest, BackupSetType backupSetType, String jobId, String jobType, BackupSetEvent event,
	                  String jobExecutor, CloudBackupSetCommand parentCommand, AbstractDestination destination) throws IOException
	{
		this.event = event;
		// Both fields refer to the same event object, so code can use either name.
		this.backupEvent = event;
		jobContext = parentCommand;
		// The tasks are built only when DestinationInfo reports availability, and cloudDest must
		// then be a DestinationInfo for the cast to succeed.
		if (DestinationInfo.isAvailable())
		{
			backupSet = (DestinationInfo) cloudDest;
			systemTask = new SystemBackupTask(backupSetType, jobId, jobType, event, jobExecutor, this, destination);
			// The file task works on the system task's file, so the system task has to be built
			// first.
			File cleanupFile = systemTask.fileOf();
			cleanupTask = new CloudFileBackupTask(backupSetType, jobId, jobType, event, jobExecutor, this,
				cleanupFile, destination);
		}
	}

	public void interrupt()
	{
		event.fireInterruptedByUserEvent("");
	}

	public void run()
	{
		// execute server system backup in the beginning
		systemTask.run();
		// execute file backup at the end to cleanup temp folders and etc
		cleanupTask.run();
	}
}
