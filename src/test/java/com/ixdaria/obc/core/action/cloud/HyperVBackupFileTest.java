package com.ixdaria.obc.core.action.cloud;

import com.alrero.backupcmd.DeltaMerger;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.delta.DeltaGenerator;
import com.ixdaria.afc.delta.DeltaProcess;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.ixdaria.afc.microsoft.AbstractChangeBlockTracking;
import com.ixdaria.alrero.core.bset.file.HyperVBackupFile;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obcs.ChangeTracker;
import com.ixdaria.obcs.GlobalConfig;
import com.ixdaria.obx.core.backup.file.BackupSessionContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The incremental of a Hyper-V (2012 R2) disk: the Hyper-V backup file reads the blocks that the
 * change-tracking filter logged since the last backup, and its delta merged onto that backup gives
 * the disk.
 */
class HyperVBackupFileTest
{
	@TempDir
	File dir;

	@Test
	void incrementalReadsTheTrackedBlocksAndMergesOntoTheLastBackup() throws Exception
	{
		byte[] old = new byte[1 << 20];
		new Random(5).nextBytes(old);
		File last = new File(dir, "last.vhdx");
		Files.write(last.toPath(), old);
		byte[] now = old.clone();
		for (int i = 300000; i < 300100; i++) now[i] = 9;
		File disk = new File(dir, "web01.vhdx");
		Files.write(disk.toPath(), now);
		Files.writeString(AbstractChangeBlockTracking.getLogFile("job2", dir.getPath(), GlobalConfig.getLocalNode(), disk.getPath()).toPath(), "300000 100\n");

		AppSetFixture app = new AppSetFixture(dir, "Microsoft Windows Virtualization", "MSHypervSettings",
			"    <Value name=\"version\" type=\"string\" data=\"6.3\" />\n", "web01");
		List<String> log = new ArrayList<String>();
		BackupSetEvent event = new BackupSetEvent();
		event.addListener(new BackupSetEventAdapter() { public void onLogInfo(Object m) { log.add(String.valueOf(m)); } });
		HyperVBackupFile file = new HyperVBackupFile(event, app.f.project().getProfile().getBackupSet(FileBackupFixture.SET_ID), disk.getPath(), null,
			"web01/web01.vhdx", null, null, "host1", 0, new ChangeTracker(AbstractChangeBlockTracking.getInstance(new GeneralEvent()), "job2", dir.getPath()),
			"INCREMENTAL", false);
		BackupFile lastBackup = new BackupFile();
		lastBackup.setIFDv3(true);
		lastBackup.setActualOrgFileSize(Long.toString(old.length));
		BackupFileLocal local = new BackupFileLocal();
		local.setFileSize(disk.length());
		File fDelta = new File(dir, "delta");
		DeltaGenerator delta = file.generateDelta(new DeltaProcess(65536, false, false, true), lastBackup, local, fDelta, null, new BackupSessionContext("job2"));

		assertEquals(65536, delta.getRawFileReadSize(), "one tracked block is read");
		assertTrue(log.contains("CBT_GENERATE_DELTA_PERCENT [31] (web01/web01.vhdx)"), log.toString());
		assertArrayEquals(now, merge(last, fDelta));
	}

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
