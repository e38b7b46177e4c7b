package com.ixdaria.afc.cloud.gdrive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.cloud.office365.Office365Manager;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.BackupSetInfo;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;
import com.ixdaria.obc.core.rset.file.RestoreContext;
import com.ixdaria.obc.core.rset.file.RestoreFileSet;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GoogleDriveStub;
import stubs.GraphDriveStub;

/**
 * The file backup set of the file-backup issue with its destination set to Google Drive, then to
 * OneDrive for Business (each against its stand-in, named by the settings that keep runs local):
 * the set is backed up there, then restored from there into a folder as the restore command does,
 * each file byte-identical.
 */
class DriveFileBackupTest
{
	private static final String KEY = "drive-test-key";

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
		FileBackupFixture f = new FileBackupFixture(dir, KEY);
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

	/** Collects the errors of a restore. */
	public static final class ErrorLog implements java.util.EventListener
	{
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

		public void onErrorEvent(Object m) { lines.add("error " + m); }
	}

	/** Backs up the set, then restores it from the destination into a folder and checks each file. */
	private void backUpAndRestore(FileBackupFixture f) throws Throwable
	{
		File a = new File(f.source, "a.txt"), d = new File(f.source, "sub/d.bin");
		FileBackupFixture.write(a, "alpha\n".repeat(500));
		byte[] big = new byte[3 * 1024 * 1024 + 5];
		new Random(7).nextBytes(big);
		d.getParentFile().mkdirs();
		Files.write(d.toPath(), big);
		FileBackupFixture.write(new File(f.source, "c.tmp"), "excluded by the filter");
		f.backup("2026-01-01-10-00-00");

		// the restore as RestoreFilesCmd.restoreFiles drives it (behind its licence check)
		ProjectInfo core = f.project();
		BackupSetType set = f.backupSet(core);
		AbstractDestination destination = set.getDestination(FileBackupFixture.DEST_ID);
		RestoreSet rs = new RestoreSet(core, new BackupSetInfo(set.getId(), set.getName(), set.getType(), set.getName()), FileBackupFixture.DEST_ID);
		RestoreFile selected = new RestoreFile();
		selected.setFullPath(f.source.getPath());
		selected.setType("T");
		selected.setBackupJob("ALL");
		rs.setSelectedFiles(new ArrayList(List.of(selected)));
		rs.setCurrentJob("Current");
		RestoreContext ctx = new RestoreContext();
		ErrorLog log = new ErrorLog();
		ctx.eventDispatcher.addListener(log);
		ctx.restoreSet = rs;
		ctx.cloudContext = rs;
		ctx.backupSet = set;
		File target = new File(dir, "restored");
		RestoreLocation location = new RestoreLocation(RestoreLocation.RAW, target.getPath());
		location.setDestination(destination);
		ctx.setSession(location);
		ctx.options.setDestination(destination);
		ctx.keyStore.add(KEY);
		try {
			DownloadFileSetTree tree = new DownloadFileSetTree(ctx, "DownloadSetTree");
			ctx.downloader.submit(tree, "[DriveFileBackupTest] DownloadFileSetTree");
			while (!(tree.isFinished() && tree.isQueueEmpty() && ctx.downloader.getActiveCount() <= 0)) {
				if (tree.isQueueEmpty()) {
					Thread.sleep(50);
					continue;
				}
				DownloadFileSet fileSet = tree.next();
				File file = RestoreFileSet.resolveRestoreFile(fileSet.getCanonicalPath(), ctx.basePath, location.getPath());
				new RestoreFileSet(ctx, fileSet, file, file.getAbsolutePath()).postRestore();
			}
			assertNull(tree.getError());
		} finally {
			rs.close();
		}
		assertTrue(log.lines.isEmpty(), log.lines + " backup log: " + f.log);
		for (File original : new File[] { a, d }) {
			File restored = new File(target, original.getAbsolutePath().substring(1));
			assertTrue(restored.isFile(), restored + " restored; backup log: " + f.log);
			assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(restored.toPath()), original.getName());
		}
		assertFalse(new File(target, new File(f.source, "c.tmp").getAbsolutePath().substring(1)).exists());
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
