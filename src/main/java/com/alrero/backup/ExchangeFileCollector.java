/*
 * Holds the entries of an Exchange database backup, grouped by parent path, as the upload takes
 * them. With checkFiles, each call to getBackupFiles drops every file entry whose local file no
 * longer exists and logs a warning for it. collect prunes first and then lists the backup paths of
 * the remaining files.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The task of an Exchange database backup that hands the collected entries (by parent path) to
 * the upload. With checkFiles, a database file the writer listed that is gone from the server is
 * logged and left out.
 */
final class ExchangeFileCollector extends BackupFileCollector
{
	private final ObcRes res;
	private final BackupSetEvent event;
	private final boolean checkFiles;
	/**
	 * Keyed by parent path. It is the map passed to setBackupFiles, not a copy, so pruning removes
	 * entries from the caller's map.
	 */
	private HashMap<String, ArrayList<BackupFileLocal>> backupFiles;

	ExchangeFileCollector(ObcRes res, BackupSet backupSet, BackupSetEvent event, String job, boolean checkFiles, String tempDir)
	{
		this.res = res;
		this.event = event;
		this.checkFiles = checkFiles;
	}

	void setBackupFiles(HashMap<String, ArrayList<BackupFileLocal>> backupFiles)
	{
		this.backupFiles = backupFiles;
	}

	/** The backup paths of the file entries. */
	protected void collect(ArrayList<String> files)
	{
		// Called for its pruning and for replacing a null map, so missing files never reach the
		// list.
		getBackupFiles();
		for (ArrayList<BackupFileLocal> list : backupFiles.values())
			for (BackupFileLocal bfl : list)
				if (!bfl.isDir())
					files.add(bfl.getFullPath());
	}

	protected HashMap getBackupFiles()
	{
		// Before setBackupFiles an empty map is used, and collect then adds nothing.
		if (backupFiles == null)
			backupFiles = new HashMap<String, ArrayList<BackupFileLocal>>();
		// Each call checks the disk again; a list emptied by pruning stays in the map.
		if (checkFiles)
			for (ArrayList<BackupFileLocal> list : backupFiles.values())
				for (Iterator<BackupFileLocal> i = list.iterator(); i.hasNext(); )
				{
					BackupFileLocal bfl = i.next();
					// Existence is tested on the local file path, while the warning names the
					// backup path.
					if (!bfl.isDir() && !new File(bfl.getFilePath()).exists())
					{
						event.fireLogWarnEvent(res.getMessage("BS_FILE_DOES_NOT_EXIST", bfl.getFullPath()));
						// Removing through the iterator lets the list shrink during the loop
						// without a ConcurrentModificationException.
						i.remove();
					}
				}
		return backupFiles;
	}
}
