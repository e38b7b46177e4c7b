/*
 * Holds one flag fixed at construction; FileBackup reads it through isComparePermission and treats
 * absent settings as no permission check.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * How a FileBackup compares a local file with its last backed-up version: by size and
 * modification time, and also by permission when the set keeps permissions.
 */
public class FileBackupSettings
{
	private final boolean comparePermission;

	public FileBackupSettings(boolean comparePermission)
	{
		this.comparePermission = comparePermission;
	}

	public final boolean isComparePermission()
	{
		return comparePermission;
	}
}
