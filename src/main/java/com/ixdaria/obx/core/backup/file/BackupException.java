package com.ixdaria.obx.core.backup.file;

/** A backup file that cannot be backed up (the message says why). */
public class BackupException extends Exception
{
	public BackupException(String message)
	{
		super(message);
	}
}
