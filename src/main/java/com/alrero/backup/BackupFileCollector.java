/*
 * The contract of a command's collector. collect appends paths to the caller's list, and
 * getBackupFiles may supply entries by parent path instead; the default null keeps the collected
 * files as they are.
 */
package com.alrero.backup;

import java.util.ArrayList;

/**
 * The task of an application command that collects the local files its job backs up (the spool
 * folder the application's data was copied to).
 */
abstract class BackupFileCollector
{
	/** Adds the paths of the files to back up. */
	protected abstract void collect(ArrayList<String> files);

	/**
	 * The entries an application hands over instead of local files, by parent path ("" for the top);
	 * null: the collected files are backed up as they are.
	 */
	protected java.util.HashMap getBackupFiles()
	{
		return null;
	}
}
