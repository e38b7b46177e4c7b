/*
 * Answers two questions for a backup command: shouldBackup, for a local file regardless of its
 * history, and needsBackup, for a file already in the index compared with what is on disk now.
 * Both first drop paths that are disabled or filtered. needsBackup then compares length and
 * modification time and tells the callback of each change. isChanged compares two index records,
 * including permissions when the settings ask for them. The fields are protected so application
 * subclasses can add their rules.
 */
package com.ixdaria.obc.core.bset.file;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;

/**
 * The file handler of a backup command: decides for each local file of the set whether it is
 * backed up in this job. A file is backed up when the set's filters keep it and it differs from
 * its last backed-up version (size, modification time and, when the settings say so,
 * permission). The application backups (MS SQL, Exchange, Lotus) extend it with their own rules.
 */
public class FileBackup
{
	protected final ProjectInfo projectInfo;
	protected final BackupSet backupSet;
	protected final FileBackupSettings settings;
	protected final BackupSetEvent backupEvent;
	protected String backupType;
	/**
	 * When false, every path counts as skipped, so nothing is backed up.
	 */
	protected final boolean enabled;
	protected final FileBackupCallback callback;
	protected final String tempDir;

	public FileBackup(ProjectInfo info, BackupSet bset, FileBackupSettings settings, BackupSetEvent event, String backupType,
			boolean enabled, FileBackupCallback callback, String tempDir)
	{
		this.projectInfo = info;
		this.backupSet = bset;
		this.settings = settings;
		this.backupEvent = event;
		this.backupType = backupType;
		this.enabled = enabled;
		this.callback = callback;
		this.tempDir = tempDir;
	}

	/** True where no comparison is made: a file is then never treated as changed. */
	protected boolean skipCompare()
	{
		return false;
	}

	/** A local file against its last backed-up version (null: never backed up). */
	protected boolean isChanged(BackupFileLocal file, BackupFileLocal other)
	{
		if (other == null)
		{
			return true;
		}
		// Example: sizes of 100 and 100 with equal times fall through to the permission check; a
		// one-byte or one-millisecond difference returns true at once.
		if (file.getFileSize() != other.getFileSize() || file.getLongLastModified() != other.getLongLastModified())
		{
			return true;
		}
		// Null settings mean no permission check; String.valueOf makes two null permissions
		// compare equal as "null".
		return settings != null && settings.isComparePermission()
				&& !String.valueOf(file.getFilePermission()).equals(String.valueOf(other.getFilePermission()));
	}

	/** A path the set's filters leave out. */
	public boolean isExcluded(String path)
	{
		return backupSet.isFilteredPath(path, AppConfig.IS_WINDOWS);
	}

	public boolean isSkipped(String path)
	{
		// The path is not looked at: only the enabled flag decides.
		return !enabled;
	}

	/** A local file of the set that is backed up in this job whatever its last version. */
	public boolean shouldBackup(BackupFileLocal file)
	{
		return !isSkipped(file.getFullPath()) && !isExcluded(file.getFullPath());
	}

	/**
	 * A backed-up file whose local file has changed since (or is gone: nothing to send then). The
	 * callback is told of each file that needs a backup.
	 */
	public boolean needsBackup(BackupFile file)
	{
		File local = new File(file.getFullPath());
		// A path that is missing on disk, or is a directory, is never reported as needing a
		// backup.
		if (!local.isFile() || isSkipped(file.getFullPath()) || isExcluded(file.getFullPath()))
		{
			return false;
		}
		// With skipCompare true the result is always false and the callback is never called.
		boolean changed = skipCompare() ? false : local.length() != file.getFileSize() || local.lastModified() != file.getLongLastModified();
		if (changed && callback != null)
		{
			callback.onBackupFile(file.getFullPath(), backupType);
		}
		return changed;
	}

	/** Carries what the backed-up version holds over onto the local file; nothing by default. */
	public void updatePermission(BackupFileLocal file, BackupFile backupFile)
	{
	}
}
