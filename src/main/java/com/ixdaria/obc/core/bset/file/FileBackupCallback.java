/*
 * One callback per chosen file, given its path and the backup type of the handler that chose it.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * What a FileBackup reports to while it decides: the job that runs it (the backup engine of the
 * command, or the job's shared BackupJobConfig) is told of each file it decides to back up.
 */
public interface FileBackupCallback
{
	void onBackupFile(String path, String backupType);
}
