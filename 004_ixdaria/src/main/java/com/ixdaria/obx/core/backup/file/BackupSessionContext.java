package com.ixdaria.obx.core.backup.file;

/**
 * The backup job that a file's delta belongs to: its job id (the version date of what it
 * writes).
 */
public class BackupSessionContext
{
	private final String backupJob;

	public BackupSessionContext(String backupJob)
	{
		this.backupJob = backupJob;
	}

	public String getBackupJob()
	{
		return backupJob;
	}
}
