package com.alrero.backup;

import com.alrero.backupcmd.CloudSettings;
import com.alrero.backupcmd.JobProgressListener;
import com.alrero.backupcmd.RemoteBackupManager;
import com.ixdaria.afc.event.JobEvent;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.RemoteBDB;

/**
 * A set's index on one destination, opened for a utility job, with the merge manager that works
 * on it; what the manager logs goes on to the job's log.
 */
public final class BackupDbLogger
{
	private final CloudFileIndex index;
	private final RemoteBackupManager manager;

	public BackupDbLogger(RemoteBDB bdb, final JobLogger jobLogger)
	{
		this.index = (CloudFileIndex) bdb;
		CloudSettings log = new CloudSettings();
		log.addListener(new JobProgressListener()
		{
			public void infoEvent(JobEvent e) { jobLogger.logInfo(String.valueOf(e.getSource()), String.valueOf(e.getContent())); }
			public void warnEvent(JobEvent e) { jobLogger.logWarning(String.valueOf(e.getSource()), String.valueOf(e.getContent())); }
			public void errorEvent(JobEvent e) { jobLogger.logError(String.valueOf(e.getSource()), String.valueOf(e.getContent())); }
			public void messageEvent(JobEvent e) { jobLogger.printMessage(String.valueOf(e.getContent())); }
		});
		this.manager = new RemoteBackupManager(index, log);
	}

	public final RemoteBackupManager getManager()
	{
		return manager;
	}

	public final CloudFileIndex getIndex()
	{
		return index;
	}

	public final String getDestinationType()
	{
		return index.getDestinationType();
	}
}
