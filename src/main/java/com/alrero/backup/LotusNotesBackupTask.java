/*
 * Lists the file paths under a Lotus job's spool folder for the backup, walking the folder tree
 * depth-first.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Collects what a Lotus job spooled (the databases, files, notes.ini copy and archived logs under
 * its spool folder), folders first in name order.
 */
final class LotusNotesBackupTask extends BackupFileCollector
{
	private final File spoolDir;

	LotusNotesBackupTask(ObcRes messages, BackupSet bset, BackupSetEvent event, long backupJob, boolean hidden, String tempDir, File spoolDir,
		LotusFilePermissions state)
	{
		this.spoolDir = spoolDir;
	}

	protected void collect(ArrayList<String> files)
	{
		collect(spoolDir, files);
	}

	private static void collect(File dir, ArrayList<String> files)
	{
		// listFiles gives null for a folder that is missing or unreadable; such a folder adds
		// nothing.
		File[] children = dir.listFiles();
		if (children == null)
		{
			return;
		}
		// File order is by pathname, so entries come in name order, and a subfolder's files are
		// added at the point where that folder falls in the order.
		Arrays.sort(children);
		for (File f : children)
		{
			if (f.isDirectory())
			{
				collect(f, files);
			}
			else
			{
				// Only files are added: a folder contributes its contents, and an empty one
				// contributes nothing.
				files.add(f.getPath());
			}
		}
	}
}
