/*
 * Backs up an Exchange set through AppSetFixture. A system property points the database layer at a
 * folder laid out as storage group SG1 with databases DB1 and DB2, and the set selects SG1\DB1.
 * Jobs run either just behind the licence check (backupBehindLicenceCheck) or as scheduled
 * (backup). Restores then compare the restored database folder with the source. The
 * ExchangeDatabaseJob test drives the database command itself: a type other than DATABASE or LOG
 * throws, run() is refused by the licence check, and runBehindLicenceCheck succeeds.
 */
package com.ixdaria.obc.core.action.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.alrero.backup.ExchangeDatabaseJob;
import com.alrero.backupcmd.JobStatus;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An Exchange Server set: the selected database of the Exchange stand-in's storage group is backed up through its VSS writer and restored; without Exchange the scheduled job reports it. */
class ExchangeBackupTest
{
	@TempDir
	File dir;

	/**
	 * Cleared after every test so that a test without the property, such as the
	 * host-without-Exchange case, never sees a folder left set by another.
	 */
	@AfterEach
	void clearHost() { System.clearProperty("com.ixdaria.afc.vssdatabase.exchange.dir"); }

	/** The Exchange stand-in's server: storage group SG1 with databases DB1 (selected) and DB2; the set selects SG1\\DB1. */
	private AppSetFixture exchangeSet() throws Exception
	{
		File server = new File(dir, "exchange"), db = new File(server, "SG1/DB1");
		FileBackupFixture.write(new File(db, "DB1.edb"), "mailbox pages\n".repeat(400));
		FileBackupFixture.write(new File(db, "E0000001.log"), "transaction log");
		FileBackupFixture.write(new File(server, "SG1/DB2/DB2.edb"), "not selected");
		// Set before the fixture is built, so the set's jobs find the database folder.
		System.setProperty("com.ixdaria.afc.vssdatabase.exchange.dir", server.getPath());
		return new AppSetFixture(dir, "Microsoft Exchange Server", "MSExchangeSettings",
			"    <Value name=\"version\" type=\"string\" data=\"15.1\" />\n    <Value name=\"backup-system-state\" type=\"boolean\" data=\"false\" />\n", "SG1\\DB1");
	}

	/** Two scheduled runs with no backup type (the job type RunBackupSetCmd hands on, "") both back up the database. */
	@Test
	void selectedDatabaseIsBackedUpAndRestored() throws Exception
	{
		File db = new File(dir, "exchange/SG1/DB1");
		AppSetFixture app = exchangeSet();

		app.backupBehindLicenceCheck("2026-01-01-10-00-00", "");
		// A new transaction log between the runs gives the second job something new to store.
		FileBackupFixture.write(new File(db, "E0000002.log"), "next transaction log");
		app.backupBehindLicenceCheck("2026-01-02-10-00-00", "");
		File restored = new File(dir, "restored");
		app.restore(restored, "SG1\\DB1");
		// The restored item is named by the selection string as it stands. Where backslash is not
		// a path separator, "SG1\DB1" is a single folder name.
		File out = new File(restored, "SG1\\DB1");
		AppSetFixture.assertSameTree(db, out);
		assertTrue(new File(out, "components.xml").isFile(), "the writer's component description is kept with the database");
		// DB2 sits beside DB1 in SG1 but is outside the selection.
		assertFalse(new File(restored, "SG1\\DB2").exists(), "the database that is not selected is not backed up");
		assertTrue(app.log.stream().anyMatch(l -> l.contains("BS_MSEXCHANGE_START_BACKUP_DATABASE") && l.contains("SG1\\DB1")), "the writer's events are logged: " + app.log);
	}

	/** A LOG job after a DATABASE job to the same destination stays a LOG job: it drops none of the logs the database job stored. */
	@Test
	void logJobAfterADatabaseJobKeepsTheStoredLogs() throws Exception
	{
		File db = new File(dir, "exchange/SG1/DB1");
		AppSetFixture app = exchangeSet();
		// The DATABASE job stores E0000001.log. It is deleted from the source before the LOG job
		// runs, so only the stored copy can bring it back.
		app.backupBehindLicenceCheck("2026-01-01-10-00-00", "DATABASE");
		new File(db, "E0000001.log").delete();
		FileBackupFixture.write(new File(db, "E0000002.log"), "next transaction log");
		app.backupBehindLicenceCheck("2026-01-01-11-00-00", "LOG");
		File restored = new File(dir, "restored");
		app.restore(restored, "SG1\\DB1");
		assertTrue(new File(restored, "SG1\\DB1/E0000002.log").isFile(), app.log.toString());
		// The log the source no longer has is still restored, so the LOG job removed nothing that
		// the DATABASE job stored.
		assertTrue(new File(restored, "SG1\\DB1/E0000001.log").isFile(), "a LOG job deletes nothing: " + app.log);
	}

	@Test
	void scheduledJobOfAHostWithoutExchangeEndsWithItsError() throws Exception
	{
		// No database folder property is set here, so the job finds no Exchange on the host.
		AppSetFixture app = new AppSetFixture(dir, "Microsoft Exchange Server", "MSExchangeSettings",
			"    <Value name=\"version\" type=\"string\" data=\"15.1\" />\n    <Value name=\"backup-system-state\" type=\"boolean\" data=\"false\" />\n", "SG1\\DB1");

		// backup goes through the scheduled path, so the licence check is not passed over. The
		// host check's error is what the log must show.
		app.backup("2026-01-01-10-00-00", "DATABASE");
		assertTrue(app.log.contains("[error] BS_MSEXCHANGE_NOT_INSTALLED"), app.log.toString());
		assertFalse(new File(app.f.destination, FileBackupFixture.SET_ID + "/files").exists());
	}

	/**
	 * The Exchange database command on the set's handler: refused at its licence check it backs up
	 * nothing; behind it the selected database, with the writer's descriptions, is backed up and
	 * restored, and the writer's events are logged.
	 */
	@Test
	void databaseCommandBacksUpTheSelectedDatabase() throws Exception
	{
		File db = new File(dir, "exchange/SG1/DB1");
		AppSetFixture app = exchangeSet();
		BackupSetType set = app.f.project().getProfile().getBackupSet(FileBackupFixture.SET_ID);
		BackupSetEvent event = app.event();
		String job = "2026-01-01-10-00-00";

		// Thrown before any backup, because the job accepts only DATABASE and LOG as backup types.
		assertThrows(RuntimeException.class, () -> new ExchangeDatabaseJob(set, event, job, "DIFFERENTIAL", FileBackupFixture.DEST_ID).run(),
			"DATABASE and LOG are its only backup types");
		// run() goes through the licence check, which refuses: the status is ERROR and nothing is
		// stored.
		assertEquals(JobStatus.ERROR, new ExchangeDatabaseJob(set, event, job, "DATABASE", FileBackupFixture.DEST_ID).run());
		assertTrue(app.log.stream().anyMatch(l -> l.contains("LICENSE_IS_INVALID")), app.log.toString());
		assertFalse(new File(app.f.destination, FileBackupFixture.SET_ID + "/files").exists());

		// Cleared so the checks below see only the second job's lines, not the refusal's.
		app.log.clear();
		assertEquals(JobStatus.SUCCESS, new ExchangeDatabaseJob(set, event, job, "DATABASE", FileBackupFixture.DEST_ID).runBehindLicenceCheck(), app.log.toString());
		File restored = new File(dir, "restored");
		app.restore(restored, "SG1\\DB1");
		AppSetFixture.assertSameTree(db, new File(restored, "SG1\\DB1"));
		assertTrue(new File(restored, "SG1\\DB1\\components.xml").isFile(), "the writer's component description is kept with the database");
		assertFalse(new File(restored, "SG1\\DB2").exists(), "the database that is not selected is not backed up");
		assertTrue(app.log.stream().anyMatch(l -> l.contains("BS_MSEXCHANGE_START_BACKUP_DATABASE") && l.contains("DB1")), "the writer's events are logged: " + app.log);
	}
}
