/*
 * Raised by prepare when the database is still open from an earlier run.
 */
package com.ixdaria.obx.core.backup.file;

/** The file database of a backup run cannot be used. */
public class BackupFileDBException extends Exception
{
	public BackupFileDBException(String msg)
	{
		super(msg);
	}
}
