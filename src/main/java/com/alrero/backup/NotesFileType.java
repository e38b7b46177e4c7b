/*
 * Classifies a file extension for a Notes backup by asking LotusBackupManager. A database
 * extension is a full-backup type, and a database or transaction-log extension is a backup type.
 */
package com.alrero.backup;

import com.ixdaria.afc.lotus.LotusBackupManager;

/**
 * The file types (by extension) that a Notes backup sends: databases, which are always whole
 * copies, and transaction logs, which hold only what changed since.
 */
final class NotesFileType
{
	private NotesFileType()
	{
	}

	static boolean isBackupType(String ext)
	{
		return isFullBackupType(ext) || LotusBackupManager.isTransLogFile(ext);
	}

	static boolean isFullBackupType(String ext)
	{
		return LotusBackupManager.isDatabase(ext);
	}
}
