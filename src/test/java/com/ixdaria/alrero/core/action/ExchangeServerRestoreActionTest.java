/*
 * Builds an Exchange Server set over two databases in a folder named by a system property, backs
 * it up once, and then moves DB1's folder away so the server no longer has it. A restore set
 * selecting both databases is given to ExchangeServerRestoreAction with a raw restore location.
 * filterFiles and then restoreDatabases are called in the order run uses behind its licence check.
 * filterFiles keeps only DB1 and logs a DATABASE_NOT_ACTIVE info naming DB2. restoreDatabases then
 * writes DB1's files byte for byte under the target folder with no error logged, and nothing of
 * DB2.
 */
package com.ixdaria.alrero.core.action;

import static org.junit.jupiter.api.Assertions.*;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.action.cloud.AppSetFixture;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.BackupSetInfo;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obcs.ExchangeRestoreLocation;
import com.ixdaria.obx.core.restore.RestoreJobListUtil;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An Exchange Server set of two databases, backed up from the Exchange stand-in; DB1 is then lost
 * from the server. A files-only restore of both drops DB2, which the server still has, and puts
 * DB1's files under the restore folder.
 */
class ExchangeServerRestoreActionTest
{
	@TempDir
	File dir;

	@AfterEach
	void clearHost() { System.clearProperty("com.ixdaria.afc.vssdatabase.exchange.dir"); }

	@Test
	void aFilesOnlyRestoreSkipsTheDatabasesTheServerHasAndRestoresTheOthers() throws Exception
	{
		File server = new File(dir, "exchange"), db1 = new File(server, "SG1/DB1");
		FileBackupFixture.write(new File(db1, "DB1.edb"), "mailbox pages\n".repeat(400));
		FileBackupFixture.write(new File(db1, "E0000001.log"), "transaction log");
		FileBackupFixture.write(new File(server, "SG1/DB2/DB2.edb"), "second database");
		// The Exchange database folder is read from this property, so it must be set before the
		// fixture builds and backs up the set; the after-each hook clears it.
		System.setProperty("com.ixdaria.afc.vssdatabase.exchange.dir", server.getPath());
		AppSetFixture app = new AppSetFixture(dir, "Microsoft Exchange Server", "MSExchangeSettings",
			"    <Value name=\"version\" type=\"string\" data=\"15.1\" />\n    <Value name=\"backup-system-state\" type=\"boolean\" data=\"false\" />\n", "SG1\\DB1", "SG1\\DB2");
		// Backs up both databases as a DATABASE job while their files are still in place on the
		// server.
		app.backupBehindLicenceCheck("2026-01-01-10-00-00", "DATABASE");
		File lost = new File(dir, "lost");
		// The rename both removes DB1 from the server and keeps its original bytes under lost for
		// the comparison at the end.
		assertTrue(db1.renameTo(lost));

		ProjectInfo core = app.f.project();
		BackupSetType set = core.getProfile().getBackupSet(FileBackupFixture.SET_ID);
		ExchangeServerRestoreAction action = new ExchangeServerRestoreAction(core.getProfile(), null, null, null, null, new AppConfig(core), false, null, null, null);
		RestoreSet rs = new RestoreSet(core, new BackupSetInfo(set.getId(), set.getName(), set.getType(), set.getName()), FileBackupFixture.DEST_ID);
		ArrayList files = new ArrayList();
		for (String path : new String[] { "SG1\\DB1", "SG1\\DB2" })
		{
			RestoreFile rf = new RestoreFile();
			rf.setFullPath(path);
			rf.setType("T");
			rf.setBackupJob("ALL");
			files.add(rf);
		}
		rs.setSelectedFiles(files);
		rs.setCurrentJob("Current");
		action.restoreContext.restoreSet = rs;
		action.restoreContext.backupSet = set;
		File target = new File(dir, "restored");
		AbstractDestination destination = set.getDestination(FileBackupFixture.DEST_ID);
		ExchangeRestoreLocation location = new ExchangeRestoreLocation(RestoreLocation.RAW, target.getPath(), "");
		location.setDestination(destination);
		action.restoreContext.setSession(location);
		action.restoreContext.options.setDestination(destination);
		action.restoreContext.keyStore.add("");
		List<String> log = Collections.synchronizedList(new ArrayList<String>());
		action.restoreContext.eventDispatcher.addListener(new java.util.EventListener()
		{
			public void onInfoEvent(Object m) { log.add("info " + m); }
			public void onErrorEvent(Object m) { log.add("error " + m); }
		});
		try
		{
			// as run() does behind its licence check
			action.filterFiles();
			assertEquals(List.of("SG1\\DB1"), action.restoreContext.getRestoreFiles().stream().map(f -> ((RestoreFile) f).getFullPath()).toList());
			// DB2 is still on the server, so the filter drops it from the restore list and says so
			// in an info event.
			assertTrue(log.stream().anyMatch(l -> l.startsWith("info DATABASE_NOT_ACTIVE") && l.contains("DB2")), log.toString());

			action.restoreDatabases(new RestoreJobListUtil(rs));
		}
		finally
		{
			// Closing the restore set in finally releases what it holds even when a step throws.
			rs.close();
		}
		assertTrue(log.stream().noneMatch(l -> l.startsWith("error")), log.toString());
		// Restored files sit under the target at the database's backed-up path SG1\DB1.
		File out = new File(target, "SG1\\DB1");
		assertArrayEquals(Files.readAllBytes(new File(lost, "DB1.edb").toPath()), Files.readAllBytes(new File(out, "DB1.edb").toPath()));
		assertArrayEquals(Files.readAllBytes(new File(lost, "E0000001.log").toPath()), Files.readAllBytes(new File(out, "E0000001.log").toPath()));
		// The dropped database must leave no folder under the target.
		assertFalse(new File(target, "SG1\\DB2").exists());
	}
}
