/*
 * Runs the database step of a MySQL job on top of BackupFileCmd. run clears the spool folder,
 * checks the destination, recreates the folder, has the subclass dump into it and completes the
 * backup. isInterrupted lets the dump code poll the job's cancel state.
 */
package com.alrero.backup;

import com.alrero.backupcmd.JobStatus;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;

/**
 * The database step of a MySQL job: after the destination and licence checks it empties the
 * job's spool folder (<working dir>/<set ID>/SpoolArea) and dumps the databases into it
 * (backupDatabase), for the log step to back up. A refused job leaves no spool folder.
 */
public abstract class MySqlDatabaseBackupBase extends BackupFileCmd implements com.ixdaria.afc.util.Interruptible
{
	protected final File spoolDir;
	protected final String backupJob;
	protected final BackupSetEvent backupEvent;

	protected MySqlDatabaseBackupBase(BackupSet bset, String logPath, String backupType, BackupSetEvent event, String jobId,
			BackupJobConfig config, AbstractDestination destination) throws IOException
	{
		super(bset, logPath, backupType, event, jobId, config, destination);
		// For working directory W and set ID S, this gives W/S/SpoolArea.
		spoolDir = new File(new File(bset.getWorkingDirectory(), bset.getID()), "SpoolArea");
		backupJob = jobId;
		backupEvent = event;
	}

	public final File getSpoolDir()
	{
		return spoolDir;
	}

	protected final boolean isInterrupted()
	{
		return isCancelled();
	}

	/** Dumps the databases into the spool folder. */
	protected abstract void backupDatabase();

	public void run()
	{
		// Deleted before the check, so a refused job leaves no stale dumps behind.
		PathUtil.delete(spoolDir);
		if (!validateDestination())
		{
			// The result is written under resultHolder's lock. The folder is not recreated, so no
			// spool folder remains for the log step.
			synchronized (resultHolder) { resultHolder.result = JobStatus.ERROR; }
			return;
		}
		spoolDir.mkdirs();
		backupDatabase();
		completeBackup();
	}
}
