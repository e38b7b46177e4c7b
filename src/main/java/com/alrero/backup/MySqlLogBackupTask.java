/*
 * Lists the regular files directly inside one spool folder, sorted by path, and appends their
 * paths to the list the caller passes in. Subfolders are not entered.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Collects the dumps of a MySQL job's spool folder, in name order. */
final class MySqlLogBackupTask extends BackupFileCollector
{
	private final File spoolDir;

	MySqlLogBackupTask(ObcRes messages, BackupSet bset, BackupSetEvent event, String backupJob, boolean hidden, String tempDir, File spoolDir)
	{
		this.spoolDir = spoolDir;
	}

	protected void collect(ArrayList<String> files)
	{
		// listFiles returns null when the folder is missing, is not a folder or cannot be read;
		// collect then adds nothing.
		File[] dumps = spoolDir.listFiles();
		if (dumps == null)
		{
			return;
		}
		// File ordering compares the path strings, so "a.sql" comes before "b.sql". On Windows
		// that comparison ignores case.
		Arrays.sort(dumps);
		for (File f : dumps)
		{
			if (f.isFile())
			{
				// Paths are appended after whatever the list already holds; the list is not
				// cleared first.
				files.add(f.getPath());
			}
		}
	}
}
