/*
 * Runs a LocalAccessInfo destination through CloudManager.createCloudManager, which must yield
 * LocalDiskManager, across a full cycle: mirrorTree stores a set's files as .cgz files, list
 * reports their plain names, mirrorDirectory restores them, and renameTo, exists, deleteFile and
 * deleteFolder change the stored tree. A second test shows that a missing file and a wrong key
 * both raise CloudException, with the key error found in the cause chain. A third shows renameTo
 * replacing an existing file and a non-empty folder.
 */
package com.ixdaria.afc.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.ani.fsutil.FolderIterator;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A local-disk destination (a folder) through CloudManager as the backup code creates it: a set's
 * files go in compressed and encrypted (mirrorTree), are listed, come back byte-identical
 * (mirrorDirectory), are renamed and deleted.
 */
class LocalDestinationTest
{
	@TempDir
	File tmp;

	private CloudManager open(File destination, File work, String key) throws Exception
	{
		CloudManager cm = CloudManager.createCloudManager(new LocalAccessInfo(key, destination.getPath()), work, new CloudSettings(), null);
		assertEquals("com.alrero.backup.LocalDiskManager", cm.getClass().getName());
		return cm;
	}

	private static byte[] random(int size, long seed)
	{
		byte[] b = new byte[size];
		// A fixed seed gives the same bytes on every run.
		new Random(seed).nextBytes(b);
		return b;
	}

	private static List<String> names(FolderIterator<FileAttribute> it)
	{
		List<String> out = new ArrayList<String>();
		while (it.hasNext())
			out.add(it.next().getName());
		// Sorting makes the comparison independent of the order the listing returns.
		Collections.sort(out);
		return out;
	}

	@Test
	void storesListsReadsBackRenamesAndDeletes() throws Exception
	{
		File dest = new File(tmp, "dest");
		File work = new File(tmp, "work");
		File src = new File(work, "set1");
		new File(src, "sub").mkdirs();
		dest.mkdirs();
		// 18 characters repeated 500 times gives 9000 bytes; the 300000 random bytes and the empty
		// file test binary data and zero length through the same round trip.
		byte[] text = "hello destination\n".repeat(500).getBytes("UTF-8");
		byte[] binary = random(300000, 7);
		Files.write(new File(src, "a.txt").toPath(), text);
		Files.write(new File(src, "sub/b.bin").toPath(), binary);
		Files.write(new File(src, "empty.dat").toPath(), new byte[0]);

		CloudManager cm = open(dest, work, "user-secret");
		cm.mirrorTree("set1", "backup", true, true, true);

		// stored compressed and encrypted under encoded names, never in clear
		File[] stored = new File(dest, "backup").listFiles();
		// Three entries: two top-level files and the sub folder; only files are checked for the
		// .cgz suffix.
		assertEquals(3, stored.length);
		for (File f : stored)
			if (f.isFile())
			{
				assertTrue(f.getName().endsWith(".cgz"), f.getName());
				// ISO-8859-1 maps every byte to one character, so searching the decoded text never
				// fails on arbitrary bytes.
				assertFalse(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("hello destination"));
			}
		assertEquals(List.of("a.txt", "empty.dat", "sub"), names(cm.list("backup", true, true)));
		assertEquals(List.of("b.bin"), names(cm.list("backup/sub", true, true)));
		// parseZipName reads the stored name back into an attribute whose size is the original
		// 9000 bytes.
		FileAttribute a = CloudManager.parseZipName(new File(dest, "backup").list((d, n) -> n.startsWith("a.txt"))[0]);
		assertEquals(text.length, a.getSize());

		// read back byte-identical
		cm.mirrorDirectory("backup", true, true, "restored", true, false);
		File restored = new File(work, "restored");
		assertArrayEquals(text, Files.readAllBytes(new File(restored, "a.txt").toPath()));
		assertArrayEquals(binary, Files.readAllBytes(new File(restored, "sub/b.bin").toPath()));
		assertEquals(0, new File(restored, "empty.dat").length());

		// rename and delete
		String stored_a = "backup/" + new File(dest, "backup").list((d, n) -> n.startsWith("a.txt"))[0];
		// Only the plain-name part is replaced, so the stored suffix is kept.
		String renamed = stored_a.replace("a.txt", "c.txt");
		assertTrue(cm.renameTo(stored_a, renamed));
		assertFalse(cm.exists(stored_a));
		assertTrue(cm.exists(renamed));
		assertEquals(List.of("c.txt", "empty.dat", "sub"), names(cm.list("backup", true, true)));
		assertTrue(cm.deleteFile(renamed));
		// deleteFolder removes the subfolder along with b.bin inside it.
		cm.deleteFolder("backup/sub");
		assertEquals(List.of("empty.dat"), names(cm.list("backup", true, true)));
		cm.close();
	}

	@Test
	void missingFileAndWrongKeyFail() throws Exception
	{
		File dest = new File(tmp, "dest");
		File work = new File(tmp, "work");
		new File(work, "set1").mkdirs();
		dest.mkdirs();
		Files.write(new File(work, "set1/secret.txt").toPath(), "only for the right key".getBytes("UTF-8"));

		CloudManager cm = open(dest, work, "right-key");
		cm.mirrorTree("set1", "backup", true, true, true);
		assertThrows(CloudException.class, () -> cm.openInputStream("backup/no-such-file"));

		CloudManager wrong = open(dest, new File(tmp, "work2"), "wrong-key");
		CloudException e = assertThrows(CloudException.class, () -> wrong.mirrorDirectory("backup", true, true, "restored", true, false));
		Throwable t = e;
		// Walks the cause chain until it finds a WrongKeyException or reaches the end.
		while (t != null && !(t instanceof com.ixdaria.afc.io.DecryptInputStream.WrongKeyException))
			t = t.getCause();
		assertNotNull(t, "the wrong key is reported as such: " + e);
		File restored = new File(tmp, "work2/restored/secret.txt");
		// An empty file may be left behind, but none of the decrypted content.
		assertFalse(restored.exists() && restored.length() > 0, "nothing decrypted with the wrong key");
	}

	@Test
	void renameOntoExistingReplacesIt() throws Exception
	{
		File dest = new File(tmp, "dest");
		// r/d holds a file, so the second rename replaces a folder that is not empty.
		new File(dest, "r/d").mkdirs();
		Files.write(new File(dest, "r/a.txt").toPath(), "new".getBytes("UTF-8"));
		Files.write(new File(dest, "r/b.txt").toPath(), "old".getBytes("UTF-8"));
		Files.write(new File(dest, "r/d/x.txt").toPath(), "old".getBytes("UTF-8"));

		CloudManager cm = open(dest, new File(tmp, "work"), "k");
		assertTrue(cm.renameTo("r/a.txt", "r/b.txt"));
		assertFalse(new File(dest, "r/a.txt").exists());
		assertEquals("new", new String(Files.readAllBytes(new File(dest, "r/b.txt").toPath()), "UTF-8"));
		// a folder in the way is replaced as well
		assertTrue(cm.renameTo("r/b.txt", "r/d"));
		assertEquals("new", new String(Files.readAllBytes(new File(dest, "r/d").toPath()), "UTF-8"));
		cm.close();
	}
}
