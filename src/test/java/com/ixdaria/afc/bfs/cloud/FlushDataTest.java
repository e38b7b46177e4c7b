/*
 * Drives FlushData tasks directly against a ChunkedOutputStream whose pool has two local-disk
 * destinations. The first destination is unusable because its root lies under an ordinary file.
 * Chunk 0, written with a buffer taken from the stream's flushControl, fails over to the second
 * destination and moves the stream's currentIndex there; chunk 1 then follows it at offset 8.
 * runPostTask hands buffers back to the stream and records an error for one the stream never gave
 * out. A second stream whose every destination is unusable ends with flushFailed set and a
 * CloudOfflineException held.
 */
package com.ixdaria.afc.bfs.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudOfflineException;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.LocalAccessInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FlushData, the other flush task of ChunkedOutputStream: a chunk whose destination is offline goes
 * to the next destination of the pool, starting where the file's data there ends; when every
 * destination has failed, the stream holds the error.
 */
class FlushDataTest
{
	@TempDir
	File tmp;

	/**
	 * Maps chunk i of a file to blocks/<name>.i, so the test can find each written chunk on disk
	 * by name. The resolver never reports cancellation.
	 */
	private static final ChunkKeyResolver KEYS = new ChunkKeyResolver()
	{
		public String resolveKey(BackupFile bf, int i)
		{
			return "blocks/" + bf.getName() + "." + i;
		}

		public String getChunkKey(BackupFile bf, int i)
		{
			return resolveKey(bf, i);
		}

		public boolean isCancelled()
		{
			return false;
		}
	};

	@Test
	void chunksFailOverAndStartWhereTheFileEnds() throws Exception
	{
		File offline = new File(tmp, "p0");
		Files.write(offline.toPath(), new byte[0]); // its folders cannot be made: no free space there
		CloudDestinationSet pool = pool(new File(offline, "dest"), new File(tmp, "p1/dest"));
		// The file is 13 bytes long, which the two chunks split as 8 then 5.
		BackupFile bf = new BackupFile(null, "", "2024-02-01-12-00-00", "/home/u/f.bin", "F", 0L, "", true, "0", 13, 13, "Current", 0, 0,
				"2024-02-01-12-00-00", "", "", "", "", "", "", "", "", "13", "", 0L, 0L, -1L, false, -1L, "");
		ChunkedOutputStream out = new ChunkedOutputStream(KEYS, pool, bf, 0, 8, 1);

		// The buffer is taken from the stream so that runPostTask can hand it back later. A buffer
		// made elsewhere is refused there.
		byte[] first = out.flushControl.takeBuffer();
		new FlushData(out, KEYS.resolveKey(bf, 0), first, 8).run();
		FlushData second = new FlushData(out, KEYS.resolveKey(bf, 1), new byte[] { 1, 2, 3, 4, 5 }, 5);
		second.run();

		assertNull(out.error);
		// currentIndex 1 is the second destination. Staying there spares later chunks another try
		// on the unusable first one.
		assertEquals(1, out.currentIndex, "later chunks start at the destination that worked");
		assertEquals(8L, new File(tmp, "p1/dest/blocks/f.bin.0").length());
		assertEquals(5L, new File(tmp, "p1/dest/blocks/f.bin.1").length());
		assertEquals(0L, out.chunks.get(0).getOffset());
		// Offsets run on within the file: chunk 1 starts at 8 because chunk 0 covers bytes 0 to 7.
		assertEquals(8L, out.chunks.get(1).getOffset());

		new FlushData(out, "", first, 8).runPostTask(); // the buffer goes back to the stream
		second.runPostTask(); // not a buffer of this stream
		// Only the second, foreign buffer fails to release, so the held error names runPostTask
		// and the file's path.
		assertEquals("[ChunkedOutputStream.FlushData.runPostTask]  Failed to release chunk buffer (/home/u/f.bin)", out.error.getMessage());

		// with every destination of the pool offline the chunk fails on all of them
		File offline2 = new File(tmp, "p2");
		Files.write(offline2.toPath(), new byte[0]);
		// A new stream over two unusable roots starts with no error, so the error checked next
		// comes from this chunk alone.
		out = new ChunkedOutputStream(KEYS, pool(new File(offline, "dest"), new File(offline2, "dest")), bf, 1, 8, 1);
		new FlushData(out, KEYS.resolveKey(bf, 0), new byte[] { 6 }, 1).run();
		assertTrue(out.flushFailed);
		assertInstanceOf(CloudOfflineException.class, out.error);
		// The message is shown on failure to help tell a different offline error apart.
		assertTrue(out.error.getMessage().contains("Failed to flush buffer (/home/u/f.bin) to all destination(s) in this pool"), out.error.getMessage());
	}

	private CloudDestinationSet pool(File... roots) throws Exception
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<CloudManager> managers = new ArrayList<CloudManager>();
		for (int i = 0; i < roots.length; i++)
		{
			// Each root gets its own id (11, 22, ...) and its own local-disk CloudManager; all the
			// managers share one work folder.
			ids.add(11L * (i + 1));
			managers.add(CloudManager.createCloudManager(new LocalAccessInfo(null, roots[i].getPath()), new File(tmp, "work"), new CloudSettings(), null));
		}
		return new CloudDestinationSet(ids, managers, 99L);
	}
}
