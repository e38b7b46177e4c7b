/*
 * Turns a FileBackupFixture into a round trip through another destination class. fixture rewrites
 * the profile's settings so the destination id points at that class. backUpAndRestore writes
 * sample files and backs them up. context builds a RestoreContext for chosen paths, and restore
 * drains a DownloadFileSetTree into RestoreFileSets. The RestoreSet created by context is owned by
 * the returned context and is closed by restore.
 */
package com.alrero.backup;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.bfs.RestoreFile;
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

/**
 * Test helper: the FileBackupFixture's set with its local destination replaced by a cloud one, backed
 * up there, then restored from there into a folder as RestoreFilesCmd.restoreFiles drives it (behind
 * its licence check), each file checked byte-identical.
 */
public final class FileSetRoundTrip
{
	/** The fixture, its profile naming the destination class with the given Value lines (same id) in place of its local one. */
	public static FileBackupFixture fixture(File dir, String key, String destinationClass, String values) throws Exception
	{
		FileBackupFixture f = new FileBackupFixture(dir, key);
		File settings = new File(f.userHome, "config/settings.sys");
		// The settings file is read whole as UTF-8 and edited as text, not parsed as XML.
		String xml = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
		String dest = "<Key name=\"com.ixdaria.obx.cxp.cloud." + destinationClass + "\" allow-multiple=\"Y\">\n"
			+ "     <Value name=\"id\" type=\"string\" data=\"" + FileBackupFixture.DEST_ID + "\" />\n" + values + "    </Key>";
		// (?s) lets .*? span lines, and the lazy match stops at the first </Key>, so only the
		// LocalDestination block is replaced; quoteReplacement keeps any $ or backslash in values
		// literal.
		String replaced = xml.replaceFirst("(?s)<Key name=\"com\\.ixdaria\\.obx\\.cxp\\.cloud\\.LocalDestination\".*?</Key>", java.util.regex.Matcher.quoteReplacement(dest));
		// Fails if the pattern matched nothing, that is, if the settings held no local destination
		// block to replace.
		assertNotEquals(xml, replaced);
		FileBackupFixture.write(settings, replaced);
		return f;
	}

	/** Backs up a text file, a 3 MB file and a filtered-out one, restores the set with key into target and checks each file. */
	public static void backUpAndRestore(FileBackupFixture f, String key, File target) throws Throwable
	{
		File a = new File(f.source, "a.txt"), d = new File(f.source, "sub/d.bin");
		FileBackupFixture.write(a, "alpha\n".repeat(500));
		// 3 MB plus 5 bytes of random data; the fixed seed 7 gives the same content on every run.
		byte[] big = new byte[3 * 1024 * 1024 + 5];
		new Random(7).nextBytes(big);
		d.getParentFile().mkdirs();
		Files.write(d.toPath(), big);
		FileBackupFixture.write(new File(f.source, "c.tmp"), "excluded by the filter");
		f.backup("2026-01-01-10-00-00");

		// Synchronized because the listener may be called from the downloader's threads as well as
		// from this one.
		List<String> errors = Collections.synchronizedList(new ArrayList<String>());
		// Restores the whole source folder in its Current version, and the anonymous listener
		// records each error event as text.
		restore(context(f, f.project(), List.of(f.source), "Current", key, target, new java.util.EventListener() {
			public void onErrorEvent(Object m) { errors.add(String.valueOf(m)); }
		}));
		assertTrue(errors.isEmpty(), errors + " backup log: " + f.log);
		for (File original : new File[] { a, d }) {
			// The restored copy sits under target at the original absolute path without its
			// leading slash, e.g. /tmp/x/src/a.txt becomes target/tmp/x/src/a.txt.
			File restored = new File(target, original.getAbsolutePath().substring(1));
			assertTrue(restored.isFile(), restored + " restored; backup log: " + f.log);
			assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(restored.toPath()), original.getName());
		}
		// c.tmp must not exist in the restore, because the fixture's filter kept it out of the
		// backup.
		assertFalse(new File(target, new File(f.source, "c.tmp").getAbsolutePath().substring(1)).exists());
	}

	/** A restore of the selected paths of f's set in the version of job ("Current" = newest) with key into target, as RestoreFilesCmd sets it up; its events go to log. */
	public static RestoreContext context(FileBackupFixture f, ProjectInfo core, List<File> selected, String job, String key, File target, java.util.EventListener log)
	{
		BackupSetType set = f.backupSet(core);
		AbstractDestination destination = set.getDestination(FileBackupFixture.DEST_ID);
		RestoreSet rs = new RestoreSet(core, new BackupSetInfo(set.getId(), set.getName(), set.getType(), set.getName()), FileBackupFixture.DEST_ID);
		ArrayList files = new ArrayList();
		for (File file : selected) {
			RestoreFile rf = new RestoreFile();
			rf.setFullPath(file.getPath());
			// T marks a folder and F a file; each selection is taken under job ALL, while
			// setCurrentJob below chooses the version.
			rf.setType(file.isDirectory() ? "T" : "F");
			rf.setBackupJob("ALL");
			files.add(rf);
		}
		rs.setSelectedFiles(files);
		rs.setCurrentJob(job);
		RestoreContext ctx = new RestoreContext();
		ctx.eventDispatcher.addListener(log);
		ctx.restoreSet = rs;
		// The same RestoreSet serves as both the restore set and the cloud context.
		ctx.cloudContext = rs;
		ctx.backupSet = set;
		// A RAW location at target's path, tied to the set's destination; the options get the same
		// destination.
		RestoreLocation location = new RestoreLocation(RestoreLocation.RAW, target.getPath());
		location.setDestination(destination);
		ctx.setSession(location);
		ctx.options.setDestination(destination);
		ctx.keyStore.add(key);
		return ctx;
	}

	/** Runs the restore as RestoreFilesCmd.restoreFiles does: the download sets as the tree collects them, each restored by a RestoreFileSet under the restore folder. */
	public static void restore(RestoreContext ctx) throws Exception
	{
		RestoreLocation location = ctx.getLocation();
		try {
			DownloadFileSetTree tree = new DownloadFileSetTree(ctx, "DownloadSetTree");
			ctx.downloader.submit(tree, "[FileSetRoundTrip] DownloadFileSetTree");
			// Loops until the tree has finished, its queue is empty and the downloader has no
			// active task. While the queue is empty it polls every 50 ms, and each queued
			// DownloadFileSet is restored on this thread.
			while (!(tree.isFinished() && tree.isQueueEmpty() && ctx.downloader.getActiveCount() <= 0)) {
				if (tree.isQueueEmpty()) {
					Thread.sleep(50);
					continue;
				}
				DownloadFileSet fileSet = tree.next();
				// Maps the set's canonical path to a file under the restore folder, relative to
				// ctx.basePath.
				File file = RestoreFileSet.resolveRestoreFile(fileSet.getCanonicalPath(), ctx.basePath, location.getPath());
				new RestoreFileSet(ctx, fileSet, file, file.getAbsolutePath()).postRestore();
			}
			// An error the tree recorded fails the run only after the loop has drained.
			assertNull(tree.getError());
		} finally {
			// Closes the RestoreSet even when the loop or the assertion throws.
			ctx.restoreSet.close();
		}
	}
}
