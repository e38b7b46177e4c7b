/*
 * Adds nothing to FileBackupEngine: the constructor passes every argument through, so which dumps
 * are backed up depends only on the run method the command calls.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;

/** The engine of a MySQL job: backs up the dumps its command hands it rather than the set's sources (databases). */
public class MySqlLogBackupEngine extends FileBackupEngine
{
	public MySqlLogBackupEngine(BackupSetEvent event, BackupSet backupSet, String job, String logPath, ProjectInfo project, String jobName,
			File cacheFolder, String workDir)
	{
		super(event, backupSet, job, logPath, project, jobName, cacheFolder, workDir);
	}
}
