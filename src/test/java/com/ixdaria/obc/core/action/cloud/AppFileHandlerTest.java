/*
 * Checks which files the handlers of two application backup sets send. exchangeSet builds an
 * application set of the given version through AppSetFixture, each version in its own
 * subdirectory. file builds a BackupFileLocal with a path, extension type and permission. The two
 * handlers are then asked needsBackup and shouldBackup for each kind of file.
 */
package com.ixdaria.obc.core.action.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.alrero.backup.ExchangeFileBackup;
import com.alrero.backup.FilePermissions;
import com.alrero.backup.MssqlFileBackup;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.bset.file.FileBackupSettings;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file handlers of the Exchange and SQL Server commands: which files a job sends. */
class AppFileHandlerTest
{
	@TempDir
	File dir;

	/**
	 * Only the three properties the handlers' rules read here are set.
	 */
	private static BackupFileLocal file(String path, String extType, String permission)
	{
		BackupFileLocal f = new BackupFileLocal();
		f.setFullPath(path);
		f.setExtType(extType);
		f.setFilePermission(permission);
		return f;
	}

	/**
	 * The set gets the "MSExchangeSettings" key with the version and backup-system-state values,
	 * and one selected source, SG1\DB1.
	 */
	private BackupSetType exchangeSet(String version) throws Exception
	{
		AppSetFixture app = new AppSetFixture(new File(dir, version), "Microsoft Exchange Server", "MSExchangeSettings",
			"    <Value name=\"version\" type=\"string\" data=\"" + version + "\" />\n    <Value name=\"backup-system-state\" type=\"boolean\" data=\"false\" />\n", "SG1\\DB1");
		ProjectInfo core = app.f.project();
		return core.getProfile().getBackupSet(FileBackupFixture.SET_ID);
	}

	/** On a DAG version a mailbox database whose owner is another server is sent whole; otherwise the base rule (an unchanged or missing file is not). */
	@Test
	void exchangeDatabaseOfAnotherOwnerIsSentOnDagVersions() throws Exception
	{
		BackupSetType dag = exchangeSet("15.1"), old = exchangeSet("8.0");
		ExchangeFileBackup onDag = new ExchangeFileBackup(dag.getProjectInfo(), dag, new FileBackupSettings(false), null, "DATABASE", null, dir.getPath());
		ExchangeFileBackup onOld = new ExchangeFileBackup(old.getProjectInfo(), old, new FileBackupSettings(false), null, "DATABASE", null, dir.getPath());
		// The file is never created, so a true answer comes from the owner rule alone and not from
		// a changed file.
		String missing = new File(dir, "SG1/DB1/DB1.edb").getPath();
		assertTrue(onDag.needsBackup(file(missing, "MAILBOX_DATABASE_TYPE", "other-server")));
		// A permission equal to the current FilePermissions value, upper-cased, counts as this
		// server's own database, so it is not sent.
		assertFalse(onDag.needsBackup(file(missing, "MAILBOX_DATABASE_TYPE", FilePermissions.getCurrent().toUpperCase())));
		assertFalse(onDag.needsBackup(file(missing, "STORAGE_GROUP_TYPE", "other-server")));
		assertFalse(onOld.needsBackup(file(missing, "MAILBOX_DATABASE_TYPE", "other-server")));
		// shouldBackup stays false even where needsBackup is true for the same file.
		assertFalse(onDag.shouldBackup(file(missing, "MAILBOX_DATABASE_TYPE", "other-server")));
	}

	/** Databases always, transaction logs but no whole database copies, and otherwise only what lies under a DIFFERENTIAL_ folder. */
	@Test
	void sqlServerHandlerSendsDatabasesLogsAndDifferentials() throws Exception
	{
		BackupSetType set = exchangeSet("15.1");
		// MssqlFileBackup is built over the same mailbox-server set; its shouldBackup answers here
		// depend only on the path and extension type.
		MssqlFileBackup h = new MssqlFileBackup(set.getProjectInfo(), set, new FileBackupSettings(false), null, "DATABASE", null, dir.getPath());
		assertTrue(h.shouldBackup(file("/inst/db", "DATABASE_TYPE", "")));
		// A .TXN file is sent while a .nsf file is not; the last two lines show that a .mdf under
		// DIFFERENTIAL_1 is sent and under FULL_1 is not.
		assertTrue(h.shouldBackup(file("/inst/db/log.TXN", "", "")));
		assertFalse(h.shouldBackup(file("/inst/db/mail.nsf", "", "")));
		assertTrue(h.shouldBackup(file("/inst/DIFFERENTIAL_1/db.mdf", "", "")));
		assertFalse(h.shouldBackup(file("/inst/FULL_1/db.mdf", "", "")));
	}
}
