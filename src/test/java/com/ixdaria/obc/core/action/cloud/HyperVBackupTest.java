/*
 * Backs up a Hyper-V set through AppSetFixture. A system property points the Hyper-V layer at a
 * host folder with machines web01 and db01, and the set selects web01. A first DATABASE job stores
 * web01's disk and configuration. After one byte of the disk changes, a second DATABASE job stores
 * only the disk. The restore of web01 must match the source machine folder, with db01 left out.
 */
package com.ixdaria.obc.core.action.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.obc.core.bset.file.FileBackupFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Hyper-V set: the selected virtual machine of the Hyper-V stand-in is backed up, then only its changed disk, and restored. */
class HyperVBackupTest
{
	@TempDir
	File dir;

	/**
	 * Cleared after the test so the host folder does not carry over into other tests.
	 */
	@AfterEach
	void clearHost() { System.clearProperty("com.ixdaria.afc.microsoft.hyperv.dir"); }

	@Test
	void selectedMachineIsBackedUpThenItsChangesAndRestored() throws Exception
	{
		File host = new File(dir, "hyperv"), vm = new File(host, "web01");
		// A 2 MiB disk, 2,097,152 bytes, filled from a fixed seed.
		byte[] disk = new byte[2 * 1024 * 1024];
		new Random(3).nextBytes(disk);
		new File(vm, "Virtual Hard Disks").mkdirs();
		Files.write(new File(vm, "Virtual Hard Disks/web01.vhdx").toPath(), disk);
		FileBackupFixture.write(new File(vm, "Virtual Machines/web01.vmcx"), "<configuration/>");
		FileBackupFixture.write(new File(host, "db01/db01.vhdx"), "not selected");
		System.setProperty("com.ixdaria.afc.microsoft.hyperv.dir", host.getPath());
		AppSetFixture app = new AppSetFixture(dir, "Microsoft Windows Virtualization", "MSHypervSettings",
			"    <Value name=\"version\" type=\"string\" data=\"10.0\" />\n", "web01");

		String job1 = "2026-01-01-10-00-00", job2 = "2026-01-02-10-00-00";
		app.backupBehindLicenceCheck(job1, "DATABASE");
		// Flips the lowest bit of byte 100, a change of one byte that the second job must notice.
		disk[100] ^= 1;
		File vhd = new File(vm, "Virtual Hard Disks/web01.vhdx");
		Files.write(vhd.toPath(), disk);
		// Moves the modification time 5 s on so it differs from the one recorded in the first job,
		// even within one clock tick.
		vhd.setLastModified(vhd.lastModified() + 5000L);
		app.backupBehindLicenceCheck(job2, "DATABASE");

		File jobs = new File(app.f.destination, FileBackupFixture.SET_ID + "/files");
		assertTrue(new File(jobs, job1 + "/web01/Virtual Machines/web01.vmcx").isFile(), "first run: " + app.log);
		// The second job's folder has the changed disk but not the unchanged configuration file.
		assertTrue(new File(jobs, job2 + "/web01/Virtual Hard Disks/web01.vhdx").isFile(), "the changed disk is sent again: " + app.log);
		assertFalse(new File(jobs, job2 + "/web01/Virtual Machines/web01.vmcx").exists(), "the unchanged configuration is not");
		File restored = new File(dir, "restored");
		app.restore(restored, "web01");
		// The restore, drawn from both jobs, must equal web01's folder as it now is on the host.
		AppSetFixture.assertSameTree(vm, new File(restored, "web01"));
		assertFalse(new File(restored, "db01").exists(), "the machine that is not selected is not backed up");
	}
}
