package com.alrero.backup;

import com.ixdaria.afc.event.BackupLogEntry;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.FileTimeEntry;
import com.ixdaria.afc.util.FileTimeRegistry;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.obc.core.DebugLogger;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public final class DominoBackupSet extends LotusBackup
{
	public DominoBackupSet(BackupSet paramBackupSet)
	{
		// Defaults to an empty base directory, the current time as backup time and a fresh event
		// object.
		this("", System.currentTimeMillis(), paramBackupSet, new BackupSetEvent());
	}

	public DominoBackupSet(String paramString, long paramLong, BackupSet paramBackupSet, BackupSetEvent paramBackupSetEvent)
	{
		super(paramString, paramLong, paramBackupSet, paramBackupSetEvent);
	}

	protected final LotusBackupManager openNotesManager(String paramString)
	{
		// The second argument is true on every platform except Windows.
		LotusBackupManager localLotusBackupManager = LotusBackupManager.getDominoManager(paramString, !BackupOptions.isWindows);
		this.dataDir = localLotusBackupManager.getDataDir();
		super.resolvePathOrEmpty(this.dataDir);
		this.transactionLogDir = localLotusBackupManager.getTransactionLogDir();
		// transactionLogPath is the log directory mapped under the base directory, or "" when the
		// manager reports none.
		this.transactionLogPath = super.resolvePathOrEmpty(this.transactionLogDir);
		return localLotusBackupManager;
	}

	public final LotusBackupManager getBackupManager()
	{
		return this.backupManager;
	}

	protected final void postBackup(boolean paramBoolean)
	{
		if (paramBoolean)
		{
			String str = resolvePath(getRelativePath());
			File localFile1 = new File(str);
			// Collects the registry entries under the current path for this run's backupTime.
			Collection<FileTimeEntry> localCollection = this.cipher.getEntries(localFile1, this.backupTime);
			for (FileTimeEntry localFileTimeEntry : localCollection)
			{
				try
				{
					// Each entry is stamped one millisecond before backupTime. A failure is logged
					// and the loop goes on with the next entry.
					this.cipher.setTime(localFileTimeEntry.getPath(), this.backupTime - 1L);
				}
				catch (IOException localIOException)
				{
					String str1 = localIOException.getMessage();
					this.backupEvent.fireLogErrorEvent(str1);
					BackupLogEntry localLogEntry = new BackupLogEntry();
					localLogEntry.message = str1;
					localLogEntry.path = "";
					localLogEntry.status = -1;
					this.backupEvent.fireLogBackupEvent(localLogEntry);
					this.backupEvent.fireLogLocalErrorEvent(str1);
				}
			}
		}
		// Cancelling skips log spooling but never the time reset above.
		if (DominoBackupSet.cancelled)
			return;
		File localFile2 = new File(this.transactionLogPath);
		// The log destination must exist before spooling. As the Notes user it is created through
		// the manager, otherwise on the local file system. A failure ends the log backup here.
		if (!PathUtil.exists(localFile2))
			try
			{
				if (BackupOptions.runAsNotesUser)
				{
					this.backupManager.mkdirs(localFile2.getAbsolutePath());
				}
				else
				{
					PathUtil.mkdirs(localFile2, true);
				}
			}
			catch (Exception localException)
			{
				String str6 = resource.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR", localFile2.getAbsolutePath(), localException.getMessage());
				this.backupEvent.fireLogErrorEvent(str6);
				BackupLogEntry localLogEntry1 = new BackupLogEntry();
				localLogEntry1.message = str6;
				localLogEntry1.path = "";
				localLogEntry1.status = -1;
				this.backupEvent.fireLogBackupEvent(localLogEntry1);
				this.backupEvent.fireLogLocalErrorEvent(str6);
				return;
			}
		// The timestamp handed to spoolArchiveLogs comes from this run's backupTime.
		Object localObject1 = FileTimeRegistry.formatTime(this.backupTime);
		String str2 = resource.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_START");
		this.backupEvent.fireLogInfoEvent(str2);
		this.backupEvent.fireLogLocalInfoEvent(str2);
		BackupLogEntry localLogEntry2 = new BackupLogEntry();
		localLogEntry2.message = str2;
		localLogEntry2.path = "";
		localLogEntry2.status = -1;
		this.backupEvent.fireLogBackupEvent(localLogEntry2);
		this.backupEvent.fireLogServerInfoEvent(str2);
		DebugLogger.debug(getClass().getSimpleName(), "backupLogs", new StringBuffer("backup log folder \"").append(this.transactionLogPath).append("\"").toString());
		String str3 = this.backupManager.spoolArchiveLogs(this.transactionLogPath, (String)localObject1);
		// Only "AFC_LOTUS_SUCCESS" counts as success; every other code is reported as an error.
		if ("AFC_LOTUS_SUCCESS".equals(str3))
		{
			String str4 = resource.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_SUCCESS", this.transactionLogPath);
			this.backupEvent.fireLogInfoEvent(str4);
			// The start entry object is reused for the result message.
			localLogEntry2.message = str4;
			localLogEntry2.path = "";
			localLogEntry2.status = -1;
			this.backupEvent.fireLogBackupEvent(localLogEntry2);
			this.backupEvent.fireLogLocalInfoEvent(str4);
			this.backupEvent.fireLogServerInfoEvent(str4);
		}
		else
		{
			String str5;
			// This code gets its own message; every remaining code is reported as a generic
			// failure naming the log path.
			if ("AFC_LOTUS_TRANSLOG_STYLE_ARCHIVE".equals(str3))
			{
				str5 = resource.getMessage("BS_LOTUS_DOMINO_NOT_IN_ARCHIVED_LOG_MODE");
				this.backupEvent.fireLogErrorEvent(str5);
				localLogEntry2.message = str5;
				localLogEntry2.path = "";
				localLogEntry2.status = -1;
				this.backupEvent.fireLogBackupEvent(localLogEntry2);
				this.backupEvent.fireLogLocalErrorEvent(str5);
			}
			else
			{
				str5 = resource.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_FAILURE", this.transactionLogPath);
				this.backupEvent.fireLogErrorEvent(str5);
				localLogEntry2.message = str5;
				localLogEntry2.path = "";
				localLogEntry2.status = -1;
				this.backupEvent.fireLogBackupEvent(localLogEntry2);
				this.backupEvent.fireLogLocalErrorEvent(str5);
			}
		}
	}

	public final LotusFile getDataDirFile()
	{
		return this.backupManager.getLotusFileDataDir();
	}

	/**
	 * "DATABASE" and "LOG" are the type keys; DominoFileBackup.updatePermission compares against
	 * "DATABASE". Labels are resolved once, when the class loads.
	 */
	private static BackupTypeInfo[] backupTypes2 = {
		new com.alrero.backup.BackupTypeInfo("DATABASE", resource.getMessage("BTYPE_LOTUS_DOMINO_DB")),
			new com.alrero.backup.BackupTypeInfo("LOG", resource.getMessage("BTYPE_LOTUS_DOMINO_LOG"))
	};

	public static BackupTypeInfo[] getBackupTypes2()
	{
		return backupTypes2;
	}

	protected final String getRootVirtualPath()
	{
		return LotusFile.DOMINO_ROOT;
	}

	protected final String getNotesIniPath(BackupSet paramBackupSet)
	{
		return paramBackupSet.getLotusDominoNotesIniPath();
	}

	/**
	 * Maps Notes message keys to their Domino form, for example "BS_LOTUS_NOTES_BACKUP_LOG_START"
	 * to "BS_LOTUS_DOMINO_BACKUP_LOG_START". An unmapped key "X" becomes
	 * "NoSuchMessageInDomino:X", so a missing mapping shows up in the output.
	 */
	public final String localize(String paramString)
	{
		if ("BS_LOTUS_NOTES_COPY_FILE_UNKNOWN_ERROR".equals(paramString))
			paramString = "BS_LOTUS_DOMINO_COPY_FILE_UNKNOWN_ERROR";
		else if ("BS_LOTUS_NOTES_BACKUP_INI_END".equals(paramString))
			paramString = "BS_LOTUS_DOMINO_BACKUP_INI_END";
		else if ("BS_LOTUS_NOTES_BACKUP_INI_START".equals(paramString))
			paramString = "BS_LOTUS_DOMINO_BACKUP_INI_START";
		else if ("BS_LOTUS_NOTES_START_BACKUP_DB".equals(paramString))
			paramString = "BS_LOTUS_DOMINO_START_BACKUP_DB";
		else if ("BS_LOTUS_NOTES_BACKUP_DB_NOT_LOGGED".equals(paramString))
			paramString = "BS_LOTUS_DOMINO_BACKUP_DB_NOT_LOGGED";
		else if ("BS_LOTUS_NOTES_BACKUP_DB_SUCCESS".equals(paramString))
			paramString = "BS_LOTUS_DOMINO_BACKUP_DB_SUCCESS";
		else if ("BS_LOTUS_NOTES_COPY_FILE_SUCCESS".equals(paramString))
			paramString = "BS_LOTUS_DOMINO_COPY_FILE_SUCCESS";
		else if ("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR".equals(paramString))
			paramString = "BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR";
		else if ("BS_LOTUS_NOTES_BACKUP_LOG_START".equals(paramString))
			paramString = "BS_LOTUS_DOMINO_BACKUP_LOG_START";
		else if ("BS_LOTUS_NOTES_BACKUP_LOG_SUCCESS".equals(paramString))
			paramString = "BS_LOTUS_DOMINO_BACKUP_LOG_SUCCESS";
		else if ("BS_LOTUS_NOTES_BACKUP_LOG_FAILURE".equals(paramString))
			paramString = "BS_LOTUS_DOMINO_BACKUP_LOG_FAILURE";
		else if ("BS_LOTUS_NOTES_NOT_IN_ARCHIVED_LOG_MODE".equals(paramString))
			paramString = "BS_LOTUS_DOMINO_NOT_IN_ARCHIVED_LOG_MODE";
		else if ("BS_LOTUS_NOTES_BACKUP_UPDATED_START".equals(paramString))
			paramString = "BS_LOTUS_DOMINO_BACKUP_UPDATED_START";
		else if ("BS_LOTUS_NOTES_BACKUP_UPDATED_END".equals(paramString))
			paramString = "BS_LOTUS_DOMINO_BACKUP_UPDATED_END";
		else
			paramString = new StringBuffer("NoSuchMessageInDomino:").append(paramString).toString();
		return paramString;
	}

	protected final void initManager(BackupSet paramBackupSet)
	{
		// getBackupManager returns the manager stored here.
		this.backupManager = openNotesManager(paramBackupSet.getLotusDominoNotesIniPath());
	}
}
