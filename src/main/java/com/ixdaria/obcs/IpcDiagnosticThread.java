/*
 * Extends the backup event thread with diagnostics: when a file with the diagnostic name appears
 * in the IPC directory, cleanupDiagnostics deletes it and logs a thread dump and memory usage
 * through the event. Run failures and IPC interrupts are reported through the same event, and both
 * reports are skipped when the event is null. Static helpers build the bracketed log tags.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.util.Locale;

public class IpcDiagnosticThread extends BackupEventThread
{
	private File diagnosticFile;

	public IpcDiagnosticThread(File ipcCancelFileDir, String backupSetID, Locale locale, BackupSetEvent backupSetEvent)
	{
		this("[BackupIpcThread]", ipcCancelFileDir, backupSetID, locale, backupSetEvent);
	}
	
	protected IpcDiagnosticThread(String tag, File ipcCancelFileDir, String backupSetID, Locale locale, BackupSetEvent backupSetEvent)
	{
		super(tag, ipcCancelFileDir, backupSetID, locale, backupSetEvent);
	}

	@Override
	protected void onRunException(Throwable e)
	{
		if (event != null)
			event.fireLogErrorEvent("[BackupIpcThread.doRunException] error: " + e.toString() + " Message: " + e.getMessage());
	}

	@Override
	protected void fireInterruptedByIpc() 
	{
		if (event == null)
			return;
		
		// Stays empty when reading the IPC parameter fails, so the interrupt event still fires.
		String hello = "";
		try
		{
			// Parameter string provided by IPC (optional)
			hello = readIpcParameter(); 
		}
		catch(Throwable Err)
		{
			// Ignore
		}
		
		event.fireInterruptedByIPC(hello);
	}

	@Override
	protected void cleanupDiagnostics()
	{
		File f = getDiagnosticFile();
		if (f != null && f.exists())
		{
			f.delete();
			// dump thread stacks and memory usage when the diagnostic file is found
			ThreadDumpLogger.logThreadDump(event, "[DIAGNOSTIC] ");
			MemoryUsageLogger.logMemoryUsage(event, "[DIAGNOSTIC] ");
		}
	}

	protected String getDiagnosticFileName()
	{
		return "diagnostic";
	}

	/**
	 * Built once from the inherited ipcDir and then cached, so an overridden getDiagnosticFileName
	 * takes effect only if it is in place before the first call.
	 */
	protected File getDiagnosticFile()
	{
		if (diagnosticFile != null)
			return diagnosticFile;
		
		diagnosticFile = new File(ipcDir, getDiagnosticFileName());
		return diagnosticFile;
	}
	
	public static String formatLogTag(String backupSetType, String backupSetName, String action)
	{
		return formatLogTag(backupSetType, backupSetName, action, "");
	}
	
	/**
	 * For example, type "VM", name "Daily", action "BACKUP" and an empty runBy give
	 * "[BSET_NAME=Daily][BSET_TYPE=VM][ACTION=BACKUP][RUN_BY=]".
	 */
	public static String formatLogTag(String backupSetType, String backupSetName, String action, String runBy)
	{
		return "[BSET_NAME=" + backupSetName + "]["
				+ "BSET_TYPE=" + backupSetType + "]["
				+ "ACTION=" + action + "]["
				+ "RUN_BY=" + runBy + "]";
	}
}
