/*
 * Differs from FileBackupEngine only in how the generator is created. After the base builds the
 * generator, the job's MAPI manager is stored in its mapiManager field, before run starts the
 * generator's thread.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.MapiProfile;

import java.io.File;

/**
 * The engine of an Exchange mail (MAPI) job: its request generator reads each mail item it uploads
 * from the host's message store through the job's MAPI manager.
 */
public class MapiBackupEngine extends FileBackupEngine
{
	private final MAPIExMessageBackupManager manager;

	public MapiBackupEngine(BackupSetEvent event, BackupSet backupSet, String job, String logPath, ProjectInfo project, String jobName,
			File cacheFolder, MAPIExMessageBackupManager manager, MapiProfile mapiProfile, String workDir)
	{
		super(event, backupSet, job, logPath, project, jobName, cacheFolder, workDir);
		this.manager = manager;
	}

	protected CloudFileBackupBase createGenerator(BackupSetType set, CloudFileIndex index)
	{
		CloudFileBackupBase generator = super.createGenerator(set, index);
		// Set here, before run saves the change table and starts the thread, so every task the
		// generator creates later receives this manager.
		generator.mapiManager = manager;
		return generator;
	}
}
