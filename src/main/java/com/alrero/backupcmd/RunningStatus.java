/*
 * Names the status file after the status string, with characters unfit for file names replaced.
 * Whether a run is active, its message and its release all come from IpcThread.
 */
package com.alrero.backupcmd;

import java.io.File;

/**
 * The running status of a job of a backup set, kept as the IPC status file
 * &lt;home&gt;/ipc/&lt;status name&gt;: while it is fresh another run of the job is going on.
 */
public final class RunningStatus extends IpcThread
{
	public RunningStatus(String homePath, String statusName, BaseSettings log)
	{
		// Example: [BTYPE=T][BNAME=N][BSTATUS=S] becomes the file _BTYPE_T__BNAME_N__BSTATUS_S_
		// under ipc; the unchanged name is passed on as well.
		super(new File(new File(homePath, "ipc"), statusName.replaceAll("[\\[\\]=\\\\/:*?\"<>|]", "_")), statusName);
	}

	/**
	 * The status of the kind of job of the backup set ("[BTYPE=..][BNAME=..][BSTATUS=..]").
	 */
	public static String getStatusName(String type, String name, String status)
	{
		return "[BTYPE=" + type + "][BNAME=" + name + "][BSTATUS=" + status + "]";
	}

	public final boolean isRunning()
	{
		return isRunning2();
	}

	public final String getRunningMessage()
	{
		return getRunningErrorMessage();
	}

	/**
	 * The run ended: the status is released.
	 */
	public final void finish()
	{
		stopRunning2();
	}
}
