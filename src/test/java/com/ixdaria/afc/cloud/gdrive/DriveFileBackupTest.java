package com.ixdaria.afc.cloud.gdrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.office365.Office365Manager;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.alrero.backupcmd.CloudStorage;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GoogleDriveStub;
import stubs.GraphDriveStub;

/**
 * The file backup set of the file-backup issue with its destination set to Google Drive, then to
 * OneDrive for Business (each against its stand-in, named by the settings that keep runs local):
 * the set is backed up there, and restored from there: its index read back from the destination
 * and each file's version read byte-identical.
 */
class DriveFileBackupTest
{
	@TempDir
	File dir;

	private GoogleDriveStub drive;
	private GraphDriveStub graph;

	@AfterEach
	void stop()
	{
		if (drive != null) drive.stop();
		if (graph != null) graph.stop();
		for (String p : new String[] { GDriveCloudManager.SERVICE_URL_PROPERTY, GDriveCloudManager.TOKEN_URL_PROPERTY, Office365Manager.SERVICE_URL_PROPERTY,
			Office365Manager.TOKEN_URL_PROPERTY }) {
			System.clearProperty(p);
		}
	}

	/** The fixture's set, its local destination replaced by the given one (same id) in the profile. */
	private FileBackupFixture fixture(String destinationKey, String refreshToken) throws Exception
	{
		FileBackupFixture f = new FileBackupFixture(dir, null);
		File settings = new File(f.userHome, "config/settings.sys");
		String xml = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
		String dest = "<Key name=\"com.ixdaria.obx.cxp.cloud." + destinationKey + "\" allow-multiple=\"Y\">\n"
			+ "     <Value name=\"id\" type=\"string\" data=\"" + FileBackupFixture.DEST_ID + "\" />\n     <Value name=\"name\" type=\"string\" data=\"Cloud\" />\n"
			+ "     <Value name=\"top-dir\" type=\"string\" data=\"Backup\" />\n     <Value name=\"is-using-proxy\" type=\"boolean\" data=\"false\" />\n"
			+ "     <Value name=\"user-id\" type=\"string\" data=\"user@example.com\" />\n     <Value name=\"user-display-name\" type=\"string\" data=\"User\" />\n"
			+ "     <Value name=\"refresh-token\" type=\"string\" data=\"" + refreshToken + "\" />\n     <Value name=\"location\" type=\"string\" data=\"\" />\n    </Key>";
		String replaced = xml.replaceFirst("(?s)<Key name=\"com\\.ixdaria\\.obx\\.cxp\\.cloud\\.LocalDestination\".*?</Key>", java.util.regex.Matcher.quoteReplacement(dest));
		assertTrue(!replaced.equals(xml));
		FileBackupFixture.write(settings, replaced);
		return f;
	}

	private static String read(InputStream in) throws Exception
	{
		try {
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		} finally {
			in.close();
		}
	}

	/** Backs up the set, then restores it from the destination and checks each file. */
	private void backUpAndRestore(FileBackupFixture f) throws Throwable
	{
		File a = new File(f.source, "a.txt"), d = new File(f.source, "sub/d.bin");
		FileBackupFixture.write(a, "alpha");
		byte[] big = new byte[3 * 1024 * 1024 + 5];
		new Random(7).nextBytes(big);
		d.getParentFile().mkdirs();
		Files.write(d.toPath(), big);
		FileBackupFixture.write(new File(f.source, "c.tmp"), "excluded by the filter");
		String job = "2026-01-01-10-00-00";
		f.backup(job);

		ProjectInfo core = f.project();
		BackupSetType set = f.backupSet(core);
		CloudFileIndex index = ProjectInfo.initRemoteBdb(set, "restore", "", new BackupSetEvent(FileBackupFixture.DEST_ID), set.getDestination(FileBackupFixture.DEST_ID),
			new CloudSettings(), new File(dir, "restore-work").getPath());
		try {
			CloudStorage db = index.getCloudStorage();
			CloudManager cm = new CloudManager("", 0L, index.getCloudDestinations().getCloudManager(0), db, FileBackupFixture.SET_ID);
			BackupFile ra = db.getBackupFile(a.getPath());
			assertNotNull(ra, "a.txt in the index read back from the destination; log: " + f.log);
			assertEquals(job, ra.getBackupJob());
			assertEquals("alpha", read(cm.openVersion(ra, "")));
			BackupFile rd = db.getBackupFile(d.getPath());
			assertNotNull(rd);
			assertEquals(new String(big, StandardCharsets.ISO_8859_1), read(cm.openVersion(rd, "")));
			assertNull(db.getBackupFile(new File(f.source, "c.tmp").getPath()));
		} finally {
			index.close();
		}
	}

	@Test
	void googleDrive() throws Throwable
	{
		drive = new GoogleDriveStub(new File(dir, "drive"));
		drive.start();
		System.setProperty(GDriveCloudManager.SERVICE_URL_PROPERTY, drive.getRootUrl());
		System.setProperty(GDriveCloudManager.TOKEN_URL_PROPERTY, drive.getTokenUrl());
		FileBackupFixture f = fixture("GoogleDriveDestination", drive.issueRefreshToken());
		backUpAndRestore(f);
		assertTrue(drive.countFiles() >= 2, "the data and index are on the drive");
	}

	@Test
	void oneDriveForBusiness() throws Throwable
	{
		graph = new GraphDriveStub(new File(dir, "graph"));
		graph.start();
		System.setProperty(Office365Manager.SERVICE_URL_PROPERTY, graph.getServiceUrl());
		System.setProperty(Office365Manager.TOKEN_URL_PROPERTY, graph.getTokenUrl());
		backUpAndRestore(fixture("OneDrive4BizDestination", graph.issueRefreshToken()));
	}
}
