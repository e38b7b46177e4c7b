/*
 * A CloudUpdateFileTask that turns on overwrite mode in its constructor and fills in both hooks.
 * When overwrite is set and the task parameters are a PendingBackupGenerator, loadClass asks that
 * generator whether to skip the cloud update, and recordPath passes updated paths to addIgnored.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.ResourceSource;

/**
 *
 * Cloud update file task that checks and records pending paths
 *
 */
public final class RecordedUpdateFileTask extends CloudUpdateFileTask
{
	public RecordedUpdateFileTask(RequestGenerator gen, BackupFileLocal backupFile, String sourcePath,
					CloudInfo cloudInfo, MAPIExMessageBackupManager mapiBackupManager,
					JobState jobState, ResourceSource resourceSource)
	{
		super(gen, backupFile, sourcePath, cloudInfo, mapiBackupManager, jobState, resourceSource);
		setOverwrite();
	}

	protected final boolean loadClass(String name)
	{
		// Both conditions must hold; otherwise the path is never skipped.
		if(overwrite && (taskParams instanceof PendingBackupGenerator))
		{
			return ((PendingBackupGenerator) taskParams).loadClass(name);
		}
		else
		{
			return false;
		}
	}

	protected final void recordPath(String name)
	{
		if(overwrite && (taskParams instanceof PendingBackupGenerator))
		{
			((PendingBackupGenerator) taskParams).addIgnored(name);
		}
	}
}
