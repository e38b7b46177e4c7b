/*
 * Runs a spool backup at minimum thread priority and offers a static helper to signal spool
 * failure. run registers a listener for its own duration and calls init, then runBackupScan.
 * runBackupScan calls startBackup, reports an IOException as an info event, and then turns off the
 * running state in backupStateManager.
 */
package com.alrero.backup;

import com.alrero.backupcmd.StopFileWriter;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.io.IOException;

final public class BackupSpoolTask extends ProjectTask
{
	private boolean running;

	/**
	 * Writes "SpoolFailed" to a stop file in the set's IPC directory. Only if that write fails is
	 * an error logged, with a message picked by backup set type; other types log a null message.
	 */
	public static void reportSpoolFailure(BackupSet backupSet, ObcRes obcr, BackupSetEvent be)
	{
		String sMessage = null;
		StopFileWriter stopFile = new StopFileWriter(new File(backupSet.getIpcDir(), "stop"));
		try
		{
			stopFile.write("SpoolFailed");
		}
		catch (IOException e)
		{
			String sBSType = backupSet.getType();
			if ("Microsoft Windows System Backup".equals(sBSType))
			{
				sMessage = obcr.getMessage("BS_MSWIN_SYSTEM_GENERATE_BACKUPIMAGE_FAILED", e.getMessage());
			}
			else if ("System State".equals(sBSType))
			{
				sMessage = obcr.getMessage("BS_SYSSTATE_GENERATE_BACKUPIMAGE_FAILED", e.getMessage());
			}
			be.fireLogErrorEvent(sMessage);
			be.fireLogLocalErrorEvent(sMessage);
		}
	}

	
	public void run()
	{

		backupEventManager.addListener(null);
		try
		{
			running = false;

			init();
			// Lowered before the scan so the spool work yields to other threads.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			runBackupScan();
		}
		finally
		{
			// In finally, so the listener is removed even when init or the scan throws.
			backupEventManager.removeListener(null);
		}
	}

	private void runBackupScan()
	{
		// Do backup sequentially now and wait for the backup log created.
		try
		{
			// keeps the IOException handler valid
			// Do backup for this backup set.
			startBackup(null, ((File)null).getAbsolutePath());
		}

		catch (IOException e)
		{
			backupEventManager.fireInfoEvent(e.getMessage());
		}

		// Notify backup state manager to disable the backup state - running.
		boolean hasRunning = backupStateManager.isEnabled();
		// Disables the state only when it is currently enabled.
		if (hasRunning)
		{
			backupStateManager.setEnabled(false);
		}
	}
}
