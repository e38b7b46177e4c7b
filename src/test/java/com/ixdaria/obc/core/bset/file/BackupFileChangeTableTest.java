/*
 * Opens a change table for one run in the temp folder and adds new, updated and deleted entries,
 * each with a folder index path. It drains the table by calling nextChange and removing each entry
 * it returns. The first drain uses the default end bound and gives back only the new folder and
 * the new files. After setEndType(FINISH), a second drain gives the updated and deleted entries
 * and leaves the table empty; deleteTables then drops its tables.
 */
package com.ixdaria.obc.core.bset.file;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupUpdateType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The change table of one backup run (block DB tables): changes come out by kind, then by folder
 * index path, within the window up to the end type.
 */
class BackupFileChangeTableTest
{
	@TempDir
	File dir;

	private static BackupFileLocal file(String type, String path)
	{
		BackupFileLocal bf = new BackupFileLocal();
		bf.setType(type);
		bf.setFullPath(path);
		return bf;
	}

	private static ArrayList<Integer> idx(Integer... i)
	{
		return new ArrayList<Integer>(List.of(i));
	}

	@Test
	void handsOutChangesByKindAndPathUpToTheEndType() throws Throwable
	{
		BackupFileChangeTable table = new BackupFileChangeTable();
		table.open(dir, "run1", false);
		assertTrue(table.isEmpty());
		// Entries go in out of order, so the drain shows the table's own ordering: the folder
		// first, then a.txt (index 1,1) before b.txt (index 1,3).
		table.addUpdate(file("F", "/d/changed.txt"), idx(1, 2));
		table.addNew(file("F", "/d/b.txt"), idx(1, 3));
		table.addNew(file("F", "/d/a.txt"), idx(1, 1));
		table.addNew(file("T", "/d"), idx(1));
		table.addDelete(file("F", "/d/gone.txt"), idx(1, 4));

		List<String> seen = new ArrayList<String>();
		for (BackupFileLocal bf; (bf = table.nextChange()) != null;)
		{
			seen.add(bf.getFullPath());
			table.removeBackupFile(bf);
		}
		// new folder, then the new files by index path; the end bound (UPDATE with an empty index
		// path) sorts before every update entry, so updates and deletes wait for a later window
		assertEquals(List.of("/d", "/d/a.txt", "/d/b.txt"), seen);
		assertFalse(table.isEmpty());

		table.setEndType(BackupUpdateType.FINISH);
		seen.clear();
		for (BackupFileLocal bf; (bf = table.nextChange()) != null;)
		{
			seen.add(bf.getFullPath());
			table.removeBackupFile(bf);
		}
		assertEquals(List.of("/d/changed.txt", "/d/gone.txt"), seen);
		assertTrue(table.isEmpty());
		table.deleteTables();
	}
}
