/*
 * Backs up one source file through DefaultBackupRequestTask, which wraps a DifferentialBackupFile
 * whose writer stores data in the index's own cloud storage. The listed entry claims 8 bytes while
 * the file really holds 18, so the task sees a file that changed while it was read and must upload
 * again from a copy. An anonymous handler records every raw transferred size. Afterwards the test
 * checks the stored content, the corrected size, the single reported transfer and the removal of
 * the copy.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.afc.bfs.cloud.CloudManager;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.FileEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.alrero.core.bset.file.DifferentialBackupFile;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.bset.file.ProgressReporter;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Upload with retry: a request task stores a file through the set's writer on its destination; a
 * file that changed while it was read goes once more, from a copy of it.
 */
class FileBackupRequestTaskTest
{
	/**
	 * Fixture root for the source, the destination and the index.
	 */
	@TempDir
	File dir;

	@Test
	void fileChangedWhileReadIsUploadedAgainFromACopy() throws Exception
	{
		FileBackupFixture f = new FileBackupFixture(dir, null);
		File src = new File(f.source, "report.txt");
		FileBackupFixture.write(src, "quarterly figures\n");
		BackupSetType set = f.backupSet(f.project());
		CloudFileIndex index = f.openIndex("index");
		try
		{
			// Built on the index's first destination manager and its cloud storage, so stored data
			// lands where findLatestFile and stored() read it.
			CloudManager writer = new CloudManager("", 0L, index.getCloudDestinations().getCloudManager(0), index.getCloudStorage(), FileBackupFixture.SET_ID);
			BackupFileCloud cloud = new BackupFileCloud(set.getDestination(FileBackupFixture.DEST_ID), writer);
			BackupSetEvent event = new BackupSetEvent();
			DifferentialBackupFile file = new DifferentialBackupFile(event, set, src.getPath(), null, src.getPath(), cloud,
				new ProgressReporter(event), "host1", 0, "DATABASE", false);
			DefaultBackupRequestTask task = new DefaultBackupRequestTask(file, new BackupFileLocal(), src.getPath(), cloud, null, null,
				new BackupSessionContext("2026-01-02-10-00-00"));
			BackupFileLocal local = new BackupFileLocal();
			local.setType("F");
			local.setFullPath(src.getPath());
			local.setFilePath(src.getPath());
			local.setLastModified(Long.toString(src.lastModified()));
			// The content written above is 18 bytes, so 8 makes the listed size disagree with the
			// file.
			local.setFileSize(8); // listed before the file grew
			List<Long> transferred = new ArrayList<Long>();

			task.backupFileWithRetry(new FileEvent("new", "", src.getPath(), ""), new BackupFileHandler()
			{
				public void prepare(BackupFileLocal f, BackupSetType s, MAPIExMessageBackupManager m, BackupManager b, Locale l) { }
				public void notifyStart(String type, String name) { }
				// Only transfer sizes are recorded; prepare and notifyStart do nothing.
				public void addTransferredSize(long total, long raw) { transferred.add(raw); }
			}, local, null);

			BackupFile stored = index.findLatestFile(src.getPath());
			assertEquals("quarterly figures\n", FileBackupFixture.stored(index, stored));
			// The task corrects the entry's size to the real 18 bytes.
			assertEquals(18, local.getFileSize());
			// One entry of 18 means the first, abandoned attempt reported no transfer.
			assertEquals(List.of(18L), transferred, "only the upload from the copy completes");
			// After the task, the entry's file path points at the copy, and that copy must no
			// longer exist.
			assertFalse(new File(local.getFilePath()).exists(), "the copy is removed");
		}
		finally
		{
			// Closed even when an assertion fails.
			index.close();
		}
	}
}
