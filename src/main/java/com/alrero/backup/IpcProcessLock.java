/*
 * Names and holds the status file of a running job in a backup set's IPC folder, through the
 * IpcThread base. The static builders all give the same bracketed name from type, set name and
 * status. The instance methods read the status file's content, test whether the job runs, and stop
 * the status thread.
 */
package com.alrero.backup;

import com.alrero.backupcmd.IpcThread;
import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;

/**
 * The running status of a job of a backup set in the set's IPC folder: while its status file is
 * fresh another process runs the job. start() keeps it fresh until release().
 */
public final class IpcProcessLock extends IpcThread
{
	public IpcProcessLock(File ipcDir, String name, BackupSetEvent event)
	{
		super("IpcProcessLock", ipcDir, name, event);
	}

	/** The status name of a kind of job of a set ("[BTYPE=..][BNAME=..][BSTATUS=..]"). */
	public static String buildProcessIdName(String type, String name, String status)
	{
		// Example: "Backup", "Set1", "RUNNING" give "[BTYPE=Backup][BNAME=Set1][BSTATUS=RUNNING]".
		return "[BTYPE=" + type + "][BNAME=" + name + "][BSTATUS=" + status + "]";
	}

	/**
	 * Gives the same string as buildProcessIdName, so the lock and the message share one name.
	 */
	public static String buildLockName(String type, String name, String status)
	{
		return buildProcessIdName(type, name, status);
	}

	public static String formatMessage(String type, String name, String status)
	{
		return buildProcessIdName(type, name, status);
	}

	public final boolean isRunning()
	{
		return isRunning2();
	}

	/** Who holds the lock, as its status file tells. */
	public final String getProcessIdFileContent()
	{
		try
		{
			return getIpcContent();
		}
		catch (IOException e)
		{
			// When the status file cannot be read, the base's running error message is returned in
			// its place, so a read failure never reaches the caller as an exception.
			return getRunningErrorMessage();
		}
	}

	public final String getRunningHost()
	{
		return getProcessIdFileContent();
	}

	/**
	 * release and finish both stop the status thread; either one ends the lock.
	 */
	public final void release()
	{
		stopRunning2();
	}

	public final void finish()
	{
		stopRunning2();
	}
}
