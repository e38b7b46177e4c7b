/*
 * Runs the Domino server flavour of a Lotus backup set. Opening the set reads the Domino data and
 * transaction-log directories from the manager for its notes.ini, and maps the log directory below
 * the base directory. After the database backup, postBackup rewinds the times of the entries
 * cipher reports for the current copy, makes sure the log folder exists, then asks the manager to
 * spool archived transaction logs into it and reports the outcome as info or error events.
 * localize turns the shared Notes message keys into their Domino keys, and the backup type table
 * offers DATABASE and LOG.
 */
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
	public DominoBackupSet(BackupSet bset)
	{
		// Defaults to an empty base directory, the current clock time in milliseconds and a fresh
		// event object.
		this("", System.currentTimeMillis(), bset, new BackupSetEvent());
	}

	public DominoBackupSet(String baseDir, long backupTime, BackupSet bset, BackupSetEvent backupEvent)
	{
		super(baseDir, backupTime, bset, backupEvent);
	}

	protected final LotusBackupManager openNotesManager(String notesIniPath)
	{
		// The second argument is true on every platform but Windows. Both directories are cached
		// on this set, but only the log directory's resolved path is kept, in transactionLogPath,
		// which postBackup later creates and spools into.
		LotusBackupManager manager = LotusBackupManager.getDominoManager(notesIniPath, !BackupOptions.isWindows);
		this.dataDir = manager.getDataDir();
		super.resolvePathOrEmpty(this.dataDir);
		this.transactionLogDir = manager.getTransactionLogDir();
		this.transactionLogPath = super.resolvePathOrEmpty(this.transactionLogDir);
		return manager;
	}

	public final LotusBackupManager getBackupManager()
	{
		return this.backupManager;
	}

	protected final void postBackup(boolean success)
	{
		if (success)
		{
			// Only a successful backup rewinds times: each entry cipher reports under the resolved
			// current copy at backupTime is set to backupTime - 1, e.g. 5000 becomes 4999. A
			// failure on one entry is reported as an error and the loop goes on with the rest.
			String currentPath = resolvePath(getRelativePath());
			File currentDir = new File(currentPath);
			Collection<FileTimeEntry> entries = this.cipher.getEntries(currentDir, this.backupTime);
			for (FileTimeEntry entry : entries)
			{
				try
				{
					this.cipher.setTime(entry.getPath(), this.backupTime - 1L);
				}
				catch (IOException e)
				{
					String message = e.getMessage();
					this.backupEvent.fireLogErrorEvent(message);
					BackupLogEntry logEntry = new BackupLogEntry();
					logEntry.message = message;
					logEntry.path = "";
					logEntry.status = -1;
					this.backupEvent.fireLogBackupEvent(logEntry);
					this.backupEvent.fireLogLocalErrorEvent(message);
				}
			}
		}
		// A cancel stops here, after any time rewinding but before the log folder is touched or
		// logs are spooled.
		if (DominoBackupSet.cancelled)
			return;
		File logDir = new File(this.transactionLogPath);
		if (!PathUtil.exists(logDir))
			try
			{
				// When running as the Notes user the folder is created through the manager,
				// otherwise through PathUtil; any failure is reported and ends postBackup without
				// spooling.
				if (BackupOptions.runAsNotesUser)
				{
					this.backupManager.mkdirs(logDir.getAbsolutePath());
				}
				else
				{
					PathUtil.mkdirs(logDir, true);
				}
			}
			catch (Exception e)
			{
				String message = resource.getMessage("BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR", logDir.getAbsolutePath(), e.getMessage());
				this.backupEvent.fireLogErrorEvent(message);
				BackupLogEntry logEntry = new BackupLogEntry();
				logEntry.message = message;
				logEntry.path = "";
				logEntry.status = -1;
				this.backupEvent.fireLogBackupEvent(logEntry);
				this.backupEvent.fireLogLocalErrorEvent(message);
				return;
			}
		// The backup time, formatted by FileTimeRegistry, is handed to the spool call along with
		// the log folder.
		String timestamp = FileTimeRegistry.formatTime(this.backupTime);
		String startMessage = resource.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_START");
		this.backupEvent.fireLogInfoEvent(startMessage);
		this.backupEvent.fireLogLocalInfoEvent(startMessage);
		BackupLogEntry logEntry = new BackupLogEntry();
		logEntry.message = startMessage;
		logEntry.path = "";
		logEntry.status = -1;
		this.backupEvent.fireLogBackupEvent(logEntry);
		this.backupEvent.fireLogServerInfoEvent(startMessage);
		DebugLogger.debug(getClass().getSimpleName(), "backupLogs", new StringBuffer("backup log folder \"").append(this.transactionLogPath).append("\"").toString());
		String result = this.backupManager.spoolArchiveLogs(this.transactionLogPath, timestamp);
		// Result codes are compared as strings: AFC_LOTUS_SUCCESS is reported as info,
		// AFC_LOTUS_TRANSLOG_STYLE_ARCHIVE as the not-in-archived-log-mode error, and any other
		// code as a generic log failure naming the folder. The start message's log entry object is
		// reused for the result event.
		if ("AFC_LOTUS_SUCCESS".equals(result))
		{
			String successMessage = resource.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_SUCCESS", this.transactionLogPath);
			this.backupEvent.fireLogInfoEvent(successMessage);
			logEntry.message = successMessage;
			logEntry.path = "";
			logEntry.status = -1;
			this.backupEvent.fireLogBackupEvent(logEntry);
			this.backupEvent.fireLogLocalInfoEvent(successMessage);
			this.backupEvent.fireLogServerInfoEvent(successMessage);
		}
		else
		{
			String failureMessage;
			if ("AFC_LOTUS_TRANSLOG_STYLE_ARCHIVE".equals(result))
			{
				failureMessage = resource.getMessage("BS_LOTUS_DOMINO_NOT_IN_ARCHIVED_LOG_MODE");
				this.backupEvent.fireLogErrorEvent(failureMessage);
				logEntry.message = failureMessage;
				logEntry.path = "";
				logEntry.status = -1;
				this.backupEvent.fireLogBackupEvent(logEntry);
				this.backupEvent.fireLogLocalErrorEvent(failureMessage);
			}
			else
			{
				failureMessage = resource.getMessage("BS_LOTUS_DOMINO_BACKUP_LOG_FAILURE", this.transactionLogPath);
				this.backupEvent.fireLogErrorEvent(failureMessage);
				logEntry.message = failureMessage;
				logEntry.path = "";
				logEntry.status = -1;
				this.backupEvent.fireLogBackupEvent(logEntry);
				this.backupEvent.fireLogLocalErrorEvent(failureMessage);
			}
		}
	}

	public final LotusFile getDataDirFile()
	{
		return this.backupManager.getLotusFileDataDir();
	}

	/**
	 * Shared by every instance and returned as this same array by getBackupTypes, so changing an
	 * element there changes it for all callers; labels come from the resource bundle when the
	 * class loads.
	 */
	private static BackupTypeInfo[] backupTypes = {
		new com.alrero.backup.BackupTypeInfo("DATABASE", resource.getMessage("BTYPE_LOTUS_DOMINO_DB")),
			new com.alrero.backup.BackupTypeInfo("LOG", resource.getMessage("BTYPE_LOTUS_DOMINO_LOG"))
	};

	public static BackupTypeInfo[] getBackupTypes()
	{
		return backupTypes;
	}

	protected final String getRootVirtualPath()
	{
		return LotusFile.DOMINO_ROOT;
	}

	protected final String getNotesIniPath(BackupSet bset)
	{
		// Same source that initManager uses, so both read the Domino notes.ini path from the set.
		return bset.getLotusDominoNotesIniPath();
	}

	public final String localize(String key)
	{
		// Returns a message key, not text: each known Notes key maps to its Domino counterpart,
		// e.g. BS_LOTUS_NOTES_BACKUP_LOG_START becomes BS_LOTUS_DOMINO_BACKUP_LOG_START, and any
		// other key, even a Domino one, comes back as NoSuchMessageInDomino:KEY.
		if ("BS_LOTUS_NOTES_COPY_FILE_UNKNOWN_ERROR".equals(key))
			key = "BS_LOTUS_DOMINO_COPY_FILE_UNKNOWN_ERROR";
		else if ("BS_LOTUS_NOTES_BACKUP_INI_END".equals(key))
			key = "BS_LOTUS_DOMINO_BACKUP_INI_END";
		else if ("BS_LOTUS_NOTES_BACKUP_INI_START".equals(key))
			key = "BS_LOTUS_DOMINO_BACKUP_INI_START";
		else if ("BS_LOTUS_NOTES_START_BACKUP_DB".equals(key))
			key = "BS_LOTUS_DOMINO_START_BACKUP_DB";
		else if ("BS_LOTUS_NOTES_BACKUP_DB_NOT_LOGGED".equals(key))
			key = "BS_LOTUS_DOMINO_BACKUP_DB_NOT_LOGGED";
		else if ("BS_LOTUS_NOTES_BACKUP_DB_SUCCESS".equals(key))
			key = "BS_LOTUS_DOMINO_BACKUP_DB_SUCCESS";
		else if ("BS_LOTUS_NOTES_COPY_FILE_SUCCESS".equals(key))
			key = "BS_LOTUS_DOMINO_COPY_FILE_SUCCESS";
		else if ("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR".equals(key))
			key = "BS_LOTUS_DOMINO_BACKUP_DB_UNKNOWN_ERROR";
		else if ("BS_LOTUS_NOTES_BACKUP_LOG_START".equals(key))
			key = "BS_LOTUS_DOMINO_BACKUP_LOG_START";
		else if ("BS_LOTUS_NOTES_BACKUP_LOG_SUCCESS".equals(key))
			key = "BS_LOTUS_DOMINO_BACKUP_LOG_SUCCESS";
		else if ("BS_LOTUS_NOTES_BACKUP_LOG_FAILURE".equals(key))
			key = "BS_LOTUS_DOMINO_BACKUP_LOG_FAILURE";
		else if ("BS_LOTUS_NOTES_NOT_IN_ARCHIVED_LOG_MODE".equals(key))
			key = "BS_LOTUS_DOMINO_NOT_IN_ARCHIVED_LOG_MODE";
		else if ("BS_LOTUS_NOTES_BACKUP_UPDATED_START".equals(key))
			key = "BS_LOTUS_DOMINO_BACKUP_UPDATED_START";
		else if ("BS_LOTUS_NOTES_BACKUP_UPDATED_END".equals(key))
			key = "BS_LOTUS_DOMINO_BACKUP_UPDATED_END";
		else
			key = new StringBuffer("NoSuchMessageInDomino:").append(key).toString();
		return key;
	}

	protected final void initManager(BackupSet bset)
	{
		// Stores the opened manager; openNotesManager also fills the data and log directory fields
		// on the way.
		this.backupManager = openNotesManager(bset.getLotusDominoNotesIniPath());
	}
}
