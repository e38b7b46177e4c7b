/*
 * Holds one missed scheduled backup for reporting. The time of the last earlier backup is kept as
 * milliseconds, with -1 meaning there was none.
 */
package com.alrero.backupcmd;

/**
 * A scheduled backup that did not run: the backup set, the scheduled time (record form
 * "yyyy-MM-dd-HH-mm-ss") and the last backup before it (ms, -1 when there was none).
 */
public final class MissedBackupEntry
{
	private final String backupSetId;
	private final String backupSetName;
	/**
	 * The record form is text, so it sorts in time order as a plain string.
	 */
	private final String missedDate;
	private final long lastBackupTime;

	public MissedBackupEntry(String backupSetId, String backupSetName, String missedDate, long lastBackupTime)
	{
		this.backupSetId = backupSetId;
		this.backupSetName = backupSetName;
		this.missedDate = missedDate;
		this.lastBackupTime = lastBackupTime;
	}

	public final String getBackupSetId()
	{
		return backupSetId;
	}

	public final String getBackupSetName()
	{
		return backupSetName;
	}

	public final String getMissedDate()
	{
		return missedDate;
	}

	public final long getLastBackupTime()
	{
		return lastBackupTime;
	}

	public final String toString()
	{
		// Gives set name, id in brackets and the missed time, such as "Docs (s1) " followed by the
		// record-form date.
		return backupSetName + " (" + backupSetId + ") " + missedDate;
	}
}
