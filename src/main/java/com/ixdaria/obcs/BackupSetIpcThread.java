/*
 * Adapts the IPC diagnostic thread to backup sets: one constructor puts the cancel-file directory
 * at ipc/BackupSet under the context's home directory and takes the context's locale, and
 * subclasses must supply the backup set type and action.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.util.Locale;

public abstract class BackupSetIpcThread extends IpcDiagnosticThread
{
	private static final String ipcDirName = "ipc" + File.separator + "BackupSet";
	
	protected BackupSetIpcThread(BackupSetContext bsContext, String tag, String backupSetID, BackupSetEvent backupSetEvent)
	{
		this(tag, new File(bsContext.getHomeDir(), ipcDirName), backupSetID, bsContext.getLocale(), backupSetEvent);
	}
	
	protected BackupSetIpcThread(String tag, File ipcCancelFileDir, String backupSetID, Locale locale, BackupSetEvent backupSetEvent)
	{
		super(tag, ipcCancelFileDir, backupSetID, locale, backupSetEvent);
	}

	/**
	 * Replaces the parent's behaviour so an IPC interrupt fires no event for backup set threads.
	 */
	@Override
	protected void fireInterruptedByIpc()
	{
		// Do not do anything
	}
	
	@Override
	protected abstract String getBackupSetType();
	
	@Override
	protected abstract String getAction();
}
