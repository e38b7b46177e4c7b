/*
 * Checks CloudManager with a LocalAccessInfo destination under the temp folder and the compression
 * and encryption flags off: mirrorTree copies a work-folder set to the destination as plain files
 * and mirror copies them back, while two mirrorUp runs over a changed local file leave its new
 * content at the destination.
 */
package com.ixdaria.afc.cloud;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mirroring a local folder to a local-disk destination and back, as the caller asks (uncompressed). */
class CloudMirrorTest
{
	@TempDir
	File tmp;

	private CloudManager open(File work) throws Exception
	{
		File dest = new File(tmp, "dest");
		dest.mkdirs();
		// CloudManager works relative to the given work folder; the destination folder is created
		// before the manager is built.
		return CloudManager.createCloudManager(new LocalAccessInfo("k", dest.getPath()), work, new CloudSettings(), null);
	}

	@Test
	void uncompressedMirrorTreeStoresPlainFilesAndMirrorReadsThemBack() throws Exception
	{
		File work = new File(tmp, "work");
		new File(work, "set1").mkdirs();
		Files.write(new File(work, "set1/a.txt").toPath(), "plain text".getBytes("UTF-8"));

		CloudManager cm = open(work);
		// 10 is the byte length of "plain text", the only file in the set.
		assertEquals(10, cm.mirrorTree("set1", "backup", false, false, true));
		// With compression off the file keeps its own name, with no encoded suffix.
		assertArrayEquals(new String[] { "a.txt" }, new File(tmp, "dest/backup").list());
		assertEquals("plain text", new String(Files.readAllBytes(new File(tmp, "dest/backup/a.txt").toPath()), "UTF-8"));

		cm.mirror("backup", false, false, "restored", false);
		assertEquals("plain text", new String(Files.readAllBytes(new File(work, "restored/a.txt").toPath()), "UTF-8"));
		cm.close();
	}

	@Test
	void uncompressedMirrorUpStoresAChangedFileAgain() throws Exception
	{
		File local = new File(tmp, "local");
		local.mkdirs();
		File f = new File(local, "a.txt");
		Files.write(f.toPath(), "first".getBytes("UTF-8"));

		CloudManager cm = open(new File(tmp, "work"));
		// The two calls are identical; only the file's content changes between them.
		cm.mirrorUp(null, new TransferMonitor(true, "test"), local.getPath(), "up", false, false, false, false);
		Files.write(f.toPath(), "second".getBytes("UTF-8"));
		cm.mirrorUp(null, new TransferMonitor(true, "test"), local.getPath(), "up", false, false, false, false);
		assertEquals("second", new String(Files.readAllBytes(new File(tmp, "dest/up/a.txt").toPath()), "UTF-8"));
		cm.close();
	}
}
