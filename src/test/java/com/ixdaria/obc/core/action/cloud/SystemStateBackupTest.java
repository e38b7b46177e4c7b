/*
 * Each test points the wbadmin system property at a backup tool, builds a System State or Windows
 * System Backup set whose backup-target is a spool folder, and runs a scheduled job through
 * AppSetFixture. The tool writes an image into the spool, and the job sends it to the destination.
 * Restoring the spool path gives back WindowsImageBackup with one host folder, whose contents must
 * match the input tree. The last test covers a spool that already holds a file. The property is
 * cleared after every test.
 */
package com.ixdaria.obc.core.action.cloud;

import com.alrero.backupcmd.SystemStateBackupSet;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.obc.core.bset.file.FileBackupFixture;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** System State and Windows System Backup sets run by the scheduler's job: the backup tool's stand-in writes the image, the set sends it, the restore gives it back. */
class SystemStateBackupTest
{
	@TempDir
	File dir;

	@AfterEach
	void clearTool() { System.clearProperty("com.alrero.backupcmd.wbadmin"); }

	@Test
	void systemStateImageIsBackedUpAndRestored() throws Exception
	{
		File state = new File(dir, "systemstate"), target = new File(dir, "spool");
		FileBackupFixture.write(new File(state, "Windows/System32/config/SYSTEM"), "hive\n".repeat(300));
		FileBackupFixture.write(new File(state, "boot/bcd"), "boot data");
		File tool = new File(dir, "wbadmin");
		// The wrapper script passes the state folder to the tool in WBADMIN_SYSTEM_STATE, so the
		// image's SystemState part is a copy of that folder.
		FileBackupFixture.write(tool, "#!/bin/sh\nWBADMIN_SYSTEM_STATE='" + state + "' exec '" + new File("stubs/bin/wbadmin").getAbsolutePath() + "' \"$@\"\n");
		assertTrue(tool.setExecutable(true));
		System.setProperty("com.alrero.backupcmd.wbadmin", tool.getPath());
		AppSetFixture app = new AppSetFixture(dir, "System State", "MSWindowsSystemStateSettings",
			"    <Value name=\"version\" type=\"string\" data=\"\" />\n    <Value name=\"backup-target\" type=\"string\" data=\"" + target + "\" />\n",
			SystemStateBackupSet.SYSTEM_STATE_PATH);

		app.backup("2026-01-01-10-00-00", "");
		File restored = new File(dir, "restored");
		app.restore(restored, target.getPath());
		// Restored paths keep the spool's absolute path below the restore folder; substring(1)
		// drops its leading separator.
		File[] hosts = new File(restored, target.getPath().substring(1) + "/WindowsImageBackup").listFiles();
		assertEquals(1, hosts.length, "one host image: " + app.log);
		AppSetFixture.assertSameTree(state, new File(hosts[0], "SystemState"));
		assertFalse(new File(target, "WindowsImageBackup").exists(), "the spool is cleared after the upload");
	}

	@Test
	void systemBackupImageOfTheSourcesIsBackedUpAndRestored() throws Exception
	{
		File target = new File(dir, "spool");
		// Here the tool runs directly, and the image covers the set's selected source path.
		System.setProperty("com.alrero.backupcmd.wbadmin", new File("stubs/bin/wbadmin").getAbsolutePath());
		AppSetFixture app = new AppSetFixture(dir, "Microsoft Windows System Backup", "MSWindowsSystemSettings",
			"    <Value name=\"version\" type=\"string\" data=\"\" />\n    <Value name=\"backup-target\" type=\"string\" data=\"" + target + "\" />\n",
			new File(dir, "source").getPath());
		// The source files are written after the set is built but before the job runs.
		FileBackupFixture.write(new File(app.f.source, "Windows/win.ini"), "[windows]\n".repeat(100));
		FileBackupFixture.write(new File(app.f.source, "Users/demo/notes.txt"), "notes");

		app.backup("2026-01-01-10-00-00", "");
		File restored = new File(dir, "restored");
		app.restore(restored, target.getPath());
		File[] hosts = new File(restored, target.getPath().substring(1) + "/WindowsImageBackup").listFiles();
		assertEquals(1, hosts.length, "one host image: " + app.log);
		AppSetFixture.assertSameTree(app.f.source, new File(hosts[0], "source"));
	}

	@Test
	void targetHoldingOtherFilesFailsTheSpool() throws Exception
	{
		File target = new File(dir, "spool");
		// A file the tool did not write sits in the target folder, so the spool step refuses with
		// DESTINATION_PATH_NOT_CLEARED and nothing is sent.
		FileBackupFixture.write(new File(target, "other.txt"), "a file of another program");
		System.setProperty("com.alrero.backupcmd.wbadmin", new File("stubs/bin/wbadmin").getAbsolutePath());
		AppSetFixture app = new AppSetFixture(dir, "System State", "MSWindowsSystemStateSettings",
			"    <Value name=\"version\" type=\"string\" data=\"\" />\n    <Value name=\"backup-target\" type=\"string\" data=\"" + target + "\" />\n",
			SystemStateBackupSet.SYSTEM_STATE_PATH);

		app.backup("2026-01-01-10-00-00", "");
		assertTrue(app.log.contains("[error] DESTINATION_PATH_NOT_CLEARED"), app.log.toString());
		// The failure is also written to temp/stop under dir, whose text names SpoolFailed.
		File stop = new File(dir, "temp/stop");
		assertTrue(stop.isFile() && new String(java.nio.file.Files.readAllBytes(stop.toPath())).contains("SpoolFailed"), "the spool failure is reported");
		assertFalse(new File(app.f.destination, FileBackupFixture.SET_ID + "/files").exists(), "nothing is sent: " + app.log);
	}
}
