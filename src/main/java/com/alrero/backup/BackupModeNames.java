/*
 * Maps the manual flag to the BACKUP_MODE_MANUAL or BACKUP_MODE_SCHEDULE message through ListItem.
 */
package com.alrero.backup;

/** The name of how a backup was started, as the job messages show it. */
public final class BackupModeNames
{
	private BackupModeNames()
	{
	}

	public static String getModeName(boolean manual)
	{
		return ListItem.getMessage(manual ? "BACKUP_MODE_MANUAL" : "BACKUP_MODE_SCHEDULE");
	}
}
