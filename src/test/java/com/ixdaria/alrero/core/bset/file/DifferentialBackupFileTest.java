/*
 * Builds a 1 MiB database file from seeded random bytes as the last full backup, then a current
 * copy with two small changed ranges and a 64 KiB grown tail. DifferentialBackupFile generates a
 * delta against that backup from the ranges the SQL writer reports, passed as the
 * BackupFileLocal's last argument. DeltaMerger then applies the delta to the full copy, and the
 * result must equal the current file byte for byte. The test also checks the bytes read, the last
 * info line, the counted size, and that ranges not in offset:length pairs make generateDelta throw
 * IOException.
 */
package com.ixdaria.alrero.core.bset.file;

import com.alrero.backupcmd.DeltaMerger;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.delta.DeltaGenerator;
import com.ixdaria.afc.delta.DeltaProcess;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.ixdaria.afc.vssdatabase.VSSDatabaseManager;
import com.ixdaria.obc.core.action.cloud.AppSetFixture;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obx.core.backup.file.BackupSessionContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The differential backup of an SQL Server database file: the differential backup file reads only
 * the ranges that the SQL writer reports changed (and the grown tail), and its delta merged onto
 * the last full backup gives the database file.
 */
class DifferentialBackupFileTest
{
	@TempDir
	File dir;

	@Test
	void partialFileSendsTheWritersRangesOntoTheLastFullBackup() throws Exception
	{
		// A fixed seed gives the same random content on every run, so no block of the old file
		// repeats and only the named ranges differ.
		byte[] old = new byte[1 << 20];
		new Random(7).nextBytes(old);
		File last = new File(dir, "sales.mdf.full");
		Files.write(last.toPath(), old);
		byte[] now = Arrays.copyOf(old, old.length + 65536);
		// 0x49000 is 299008 and 299008 / 65536 = 4.56, so the first range lies inside 64 KiB block
		// 4; 700000 / 65536 = 10.68, so the second lies inside block 10.
		Arrays.fill(now, 0x49000, 0x49100, (byte) 1);
		Arrays.fill(now, 700000, 700050, (byte) 2);
		// Bytes past the old length are new: exactly one more 64 KiB block, which gives the 3 *
		// 65536 read size checked below.
		Arrays.fill(now, old.length, now.length, (byte) 3);
		File db = new File(dir, "sales.mdf");
		Files.write(db.toPath(), now);

		AppSetFixture app = new AppSetFixture(dir, "Microsoft SQL Server", "MSSQLSettings",
			"    <Value name=\"version\" type=\"string\" data=\"\" />\n    <Value name=\"server\" type=\"string\" data=\"\" />\n"
				+ "    <Value name=\"login-id\" type=\"string\" data=\"\" />\n    <Value name=\"Password\" type=\"string\" data=\"\" />\n", "SQL\\sales");
		List<String> log = new ArrayList<String>();
		BackupSetEvent event = new BackupSetEvent();
		event.addListener(new BackupSetEventAdapter() { public void onLogInfo(Object m) { log.add(String.valueOf(m)); } });
		DifferentialBackupFile file = new DifferentialBackupFile(event, app.f.project().getProfile().getBackupSet(FileBackupFixture.SET_ID),
			db.getPath(), null, "SQL\\sales\\sales.mdf", null, null, "host1", 0, "DIFFERENTIAL", false);
		BackupFile lastBackup = new BackupFile();
		// The last backup records the old size of 1048576 bytes, the point past which the file has
		// grown.
		lastBackup.setActualOrgFileSize(Long.toString(old.length));
		File fDelta = new File(dir, "delta");

		DeltaGenerator delta = file.generateDelta(new DeltaProcess(65536, false, false, true), lastBackup,
			partial(db, "0x49000:0x100,700000:50"), fDelta, null, new BackupSessionContext("job2"));

		assertEquals(3 * 65536, delta.getRawFileReadSize(), "the two changed blocks and the grown tail are read");
		assertArrayEquals(now, merge(last, fDelta));
		assertTrue(log.get(log.size() - 1).endsWith(", 100] (SQL\\sales\\sales.mdf)"), log.toString());
		// sizeCounter holds the whole current file, 1048576 + 65536 = 1114112 bytes, not just the
		// bytes read.
		assertEquals(now.length, file.sizeCounter.sum());

		// ranges the writer did not write as offset:length pairs fail the file
		assertThrows(IOException.class, () -> file.generateDelta(new DeltaProcess(65536, false, false, true), lastBackup,
			partial(db, "0x49000"), fDelta, null, new BackupSessionContext("job3")));
	}

	/**
	 * Builds the backup entry for the database file with its current size and time. The last
	 * argument is the writer's range list as offset:length pairs, whose numbers may be hex or
	 * decimal, as in 0x49000:0x100,700000:50.
	 */
	private static BackupFileLocal partial(File db, String ranges)
	{
		return new BackupFileLocal("F", "", "SQL\\sales\\sales.mdf", Long.toString(db.lastModified()), "", "", false, "",
			db.length(), db.length(), "", -1, -1, "", "", "", "", "", "", "", "", VSSDatabaseManager.appType,
			Long.toString(db.length()), "", "SQL\\sales\\sales.mdf", db.getPath(), (byte) 2, "", "", (byte) 1, ranges);
	}

	/**
	 * Opens the full backup read-only, merges the single delta onto it, and returns the rebuilt
	 * file from memory.
	 */
	private byte[] merge(File full, File delta) throws IOException
	{
		ArrayList<File> deltas = new ArrayList<File>();
		deltas.add(delta);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (BufferedRandomAccessFile base = new BufferedRandomAccessFile(full, "r", 12, 0x2000000, 20, 0, true, 0))
		{
			new DeltaMerger(base, null, null, deltas, null).merge(out);
		}
		return out.toByteArray();
	}
}
