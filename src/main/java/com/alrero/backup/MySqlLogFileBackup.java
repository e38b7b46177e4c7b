/*
 * Backs up spool files as a FileBackup whose filters never exclude a path. A path is skipped only
 * when it appears in the spool error list given at construction. That list is kept by reference,
 * so entries the caller adds later affect later isSkipped calls.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackup;
import com.ixdaria.obc.core.bset.file.FileBackupCallback;
import com.ixdaria.obc.core.bset.file.FileBackupSettings;
import com.ixdaria.obc.core.profile.BackupSet;

import java.util.ArrayList;

/**
 * The file handler of a MySQL job: every dump of the spool folder is backed up, whatever the
 * set's file filters, but a dump that failed to spool is skipped.
 */
final class MySqlLogFileBackup extends FileBackup
{
	private final ArrayList<String> spoolErrors;

	MySqlLogFileBackup(ProjectInfo info, BackupSet bset, FileBackupSettings settings, BackupSetEvent event, String backupType,
			FileBackupCallback callback, String tempDir, ArrayList<String> spoolErrors)
	{
		super(info, bset, settings, event, backupType, true, callback, tempDir);
		this.spoolErrors = spoolErrors;
	}

	public boolean isSkipped(String path)
	{
		// This is an exact string match found by a linear search, so a path spelled differently
		// (another case or separator) is not skipped.
		return spoolErrors.contains(path);
	}

	public boolean isExcluded(String path)
	{
		return false;
	}
}
