/*
 * Tests DeltaFileGenerator for a disk file with a change list. prepare writes a 1,000,000-byte
 * saved copy, a disk that differs in two ranges, and a change log at the path getLogFile gives,
 * one "offset length" line per change. The first test runs main with change tracking on and off
 * and compares the written copy with the new disk. The second builds a delta with
 * DeltaFileGenerator$CBT from a tracked disk and merges it onto the saved copy with
 * DeltaFileMerger. In both tests only the listed ranges reach the result.
 */
package com.ixdaria.afc.microsoft.ifdv3.msvm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaria.afc.delta.DefaultDeltaOption;
import com.ixdaria.afc.delta.DeltaFileInfo;
import com.ixdaria.afc.delta.DeltaFileMerger;
import com.ixdaria.afc.delta.DeltaOutput;
import com.ixdaria.afc.delta.TaskMonitor;
import com.ixdaria.afc.microsoft.AbstractChangeBlockTracking;
import com.ixdaria.afc.microsoft.AbstractChangeBlockTracking$CBTDisk;
import com.ixdaria.afc.microsoft.VirtualHardDisk$DiskFileInputStream;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.obcs.GlobalConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hyper-V incremental delta: the changed blocks come from the change list the tracking stand-in
 * reads.
 */
class DeltaFileGeneratorTest
{
	@TempDir
	File dir;

	private File saved;
	private File disk;
	private byte[] newDisk;

	/** A saved copy, the disk changed in two places since, and its change list. */
	private void prepare(String... changes) throws IOException
	{
		byte[] old = new byte[1_000_000];
		new Random(3).nextBytes(old);
		saved = new File(dir, "saved.vhd");
		Files.write(saved.toPath(), old);
		newDisk = old.clone();
		// Bytes 70000 to 70099 become 7, matching the change line "70000 100".
		for (int i = 70000; i < 70100; i++) newDisk[i] = 7;
		// The last 1000 bytes become zero, matching "999000 1000".
		for (int i = 999_000; i < 1_000_000; i++) newDisk[i] = 0;
		disk = new File(dir, "disk.vhd");
		Files.write(disk.toPath(), newDisk);
		// The log path is built from job "0", the folder, the local node and the disk path, and
		// the second test asks for the same path so that it reads this log.
		File log = AbstractChangeBlockTracking.getLogFile("0", dir.getPath(), GlobalConfig.getLocalNode(), disk.getPath());
		try (PrintWriter w = new PrintWriter(log))
		{
			for (String c : changes) w.println(c);
		}
	}

	private byte[] runMain() throws IOException
	{
		File copy = new File(dir, "copy.vhd");
		DeltaFileGenerator.main(new String[] { disk.getPath(), copy.getPath(), saved.getPath(), dir.getPath(), "rct1" });
		return Files.readAllBytes(copy.toPath());
	}

	@Test
	void mainCopiesTheChangedBlocksOntoTheSavedCopy() throws IOException
	{
		// useCBT is a static global, so its value is saved here and restored in finally to keep
		// other tests unaffected.
		boolean useCBT = GlobalConfig.useCBT;
		try
		{
			for (boolean cbt : new boolean[] { true, false })
			{
				GlobalConfig.useCBT = cbt;
				prepare("70000 100", "999000 1000");
				assertArrayEquals(newDisk, runMain(), "useCBT=" + cbt);

				// a change missing from the list stays out of the copy
				prepare("70000 100");
				// With 999000 left out of the list, the copy keeps the saved bytes there, so the
				// first difference from the new disk is at 999000.
				assertEquals(999000, Arrays.mismatch(newDisk, runMain()), "useCBT=" + cbt);
			}
		}
		finally
		{
			GlobalConfig.useCBT = useCBT;
		}
	}

	@Test
	void deltaOfTheChangedBlocksMergesOntoTheSavedCopy() throws IOException
	{
		prepare("70000 100", "999000 1000");
		AbstractChangeBlockTracking cbt = AbstractChangeBlockTracking.getInstance(new GeneralEvent());
		File log = AbstractChangeBlockTracking.getLogFile("0", dir.getPath(), GlobalConfig.getLocalNode(), disk.getPath());
		AbstractChangeBlockTracking$CBTDisk cbtDisk = cbt.getCBTDisk("", disk.getPath(), log.getAbsolutePath());
		File fDelta = new File(dir, "delta");
		VirtualHardDisk$DiskFileInputStream in = new VirtualHardDisk$DiskFileInputStream(disk.getPath());
		try
		{
			new DeltaFileGenerator$CBT("job1", new DefaultDeltaOption(), new TaskMonitor(), disk.getPath(), disk.length(), disk.getPath(), fDelta,
					null, in, -1L, "job1", disk.length(), true, false, false, false, null, Collections.singletonList(cbtDisk)).execute();
		}
		finally
		{
			in.close();
			// The disk is removed from the tracking instance even if execute throws, so a later
			// test does not find it still registered.
			cbt.removeDisk(disk.getPath());
		}
		// two 64 KiB blocks of data, one of them zeros
		assertEquals(1, fDelta.length() / 65536);

		ArrayList<DeltaFileInfo> chain = new ArrayList<DeltaFileInfo>();
		// The saved copy comes first in the chain and the delta after it, the order in which they
		// are merged.
		chain.add(new DeltaFileInfo(saved, saved.length()));
		chain.add(new DeltaFileInfo(fDelta, fDelta.length()));
		File out = new File(dir, "merged");
		try (RandomAccessFile target = new RandomAccessFile(out, "rw"))
		{
			new DeltaFileMerger(new TaskMonitor(), chain, null, false)
			{
				public void writeTo(DeltaOutput output) throws IOException
				{
					output.writeTo(target);
				}

				public void seek(long pos) throws IOException
				{
					target.seek(pos);
				}
			}.process();
		}
		// The merged file equals the new disk only if both listed ranges were carried in the
		// delta.
		assertArrayEquals(newDisk, Files.readAllBytes(out.toPath()));
	}
}
