/*
 * Writes random bytes through the chunked output streams into a pool of local destinations from
 * pool(), then reads them back with ChunkedInputStream and compares. Each written chunk is
 * recorded on the BackupFile as a ChunkInfo with its destination id and length, and the key
 * resolver turns the file's job, name and chunk index into the stored path, so a reader finds each
 * chunk on the destination its record names. The tests cover chunk boundaries, flushes, failover
 * when a destination's folder can no longer be made, a destination that never accepts a write, and
 * a chunk whose destination is not in the pool.
 */
package com.ixdaria.afc.bfs.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.io.CloseableSink;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A backup file written in chunks to a pool of two local destinations and read back whole: by the
 * synchronous CloudChunkOutputStream and by ChunkedOutputStream, whose flush tasks write the chunks
 * in the background and fail over to the next destination of the pool.
 */
class ChunkedStreamTest
{
	@TempDir
	File tmp;

	/**
	 * Maps chunk i of a file to blocks/<job>/<name>.<i>, so chunk 2 of big.bin becomes
	 * blocks/<job>/big.bin.2; it never reports cancellation, so no stream stops early.
	 */
	private static final ChunkKeyResolver KEYS = new ChunkKeyResolver()
	{
		public String resolveKey(BackupFile bf, int i)
		{
			return "blocks/" + bf.getBackupJob() + "/" + bf.getName() + "." + i;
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
	void writesChunksToThePoolAndReadsThemBack() throws Exception
	{
		CloudDestinationSet pool = pool(new File(tmp, "dest0"), new File(tmp, "dest1"));
		byte[] data = new byte[250000];
		new Random(3).nextBytes(data);
		BackupFile bf = backupFile("/home/u/big.bin", data.length);

		// Starts at pool index 1 with 100000-byte chunks; pool() gives index 1 the id 22.
		OutputStream out = new CloudChunkOutputStream(KEYS, pool, bf, 1, 100000);
		// Writes of 7000 bytes do not line up with the chunk size: the 15th write spans the first
		// boundary at 100000, and the last write is 5000 bytes.
		for (int off = 0; off < data.length; off += 7000)
			out.write(data, off, Math.min(7000, data.length - off));
		out.close();

		ArrayList<ChunkInfo> chunks = bf.getChunks();
		// 250000 bytes in 100000-byte chunks give two full chunks and one of 50000.
		assertEquals(3, chunks.size());
		for (ChunkInfo c : chunks)
			assertEquals(22L, c.getDestID(), "written to the start destination of the pool");
		assertEquals(100000 + 100000 + 50000, chunks.get(0).getLength() + chunks.get(1).getLength() + chunks.get(2).getLength());
		// Chunk index 2 lands under dest1, the folder of id 22.
		assertTrue(new File(tmp, "dest1/blocks/2024-02-01-12-00-00/big.bin.2").isFile());

		assertArrayEquals(data, readBack(pool, bf));

		// a chunk whose destination is not in the pool cannot be read
		bf.getChunks().set(1, new ChunkInfo(33L, 100000));
		// The stream is only opened here; the failure is expected once reading reaches chunk 1.
		InputStream broken = new ChunkedInputStream(KEYS, pool, bf);
		// Reading to the end of the stream forces the read of the chunk whose destination id 33 is
		// not in the pool.
		assertThrows(CloudException.class, () -> { while (broken.read(new byte[4096]) != -1) { } });
	}

	@Test
	void aFlushedChunkIsNotSentAgain() throws Exception
	{
		CloudDestinationSet pool = pool(new File(tmp, "flushed"));
		byte[] data = new byte[30];
		new Random(7).nextBytes(data);
		BackupFile bf = backupFile("/home/u/flushed.bin", data.length);
		OutputStream out = new CloudChunkOutputStream(KEYS, pool, bf, 0, 100);
		out.write(data, 0, 10);
		// The flush ends the current chunk at 10 bytes; the next 20 bytes start a new chunk
		// instead of resending the first 10.
		out.flush();
		out.write(data, 10, 20);
		out.close();
		assertEquals(List.of(10L, 20L), lengths(bf));
		assertArrayEquals(data, readBack(pool, bf));
	}

	/**
	 * Builds a file record for the given path and size, with the job name that the chunk keys and
	 * the path assertions use.
	 */
	private static BackupFile backupFile(String path, int size)
	{
		return new BackupFile(null, "", "2024-02-01-12-00-00", path, "F", 0L, "", true, "0", size, size, "Current", 0, 0,
				"2024-02-01-12-00-00", "", "", "", "", "", "", "", "", Long.toString(size), "", 0L, 0L, -1L, false, -1L, "");
	}

	/**
	 * Reads the whole file back in 8 KB reads until end of stream; the stream is closed by the try
	 * block.
	 */
	private static byte[] readBack(CloudDestinationSet pool, BackupFile bf) throws Exception
	{
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		try (InputStream in = new ChunkedInputStream(KEYS, pool, bf))
		{
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;)
				back.write(buf, 0, n);
		}
		return back.toByteArray();
	}

	/**
	 * Makes each root folder and gives root i the id 11*(i+1), so two roots get 11 and 22; all
	 * managers share one work folder.
	 */
	private CloudDestinationSet pool(File... roots) throws Exception
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<CloudManager> managers = new ArrayList<CloudManager>();
		for (int i = 0; i < roots.length; i++)
		{
			roots[i].mkdirs();
			ids.add(11L * (i + 1));
			managers.add(CloudManager.createCloudManager(new LocalAccessInfo(null, roots[i].getPath()), new File(tmp, "work"), new CloudSettings(), null));
		}
		return new CloudDestinationSet(ids, managers, 99L);
	}

	@Test
	void flushTasksFailOverToTheNextDestinationOfThePool() throws Exception
	{
		File p0 = new File(tmp, "p0");
		CloudDestinationSet pool = pool(new File(p0, "dest"), new File(tmp, "p1/dest"));
		byte[] data = new byte[250000];
		new Random(5).nextBytes(data);
		BackupFile bf = backupFile("/home/u/pooled.bin", data.length);

		// Starts at index 0 (id 11) with 100000-byte chunks.
		ChunkedOutputStream out = new ChunkedOutputStream(KEYS, pool, bf, 0, 100000, 2);
		out.write(data, 0, 100000);
		// The flush sends chunk 0 to the first destination while that destination is still
		// reachable.
		out.flush();
		// the first destination goes offline: its folder cannot be made any more
		File away = new File(tmp, "p0.away");
		assertTrue(p0.renameTo(away));
		// An empty file now stands where the folder was, so the first destination's folders cannot
		// be made and its writes fail.
		Files.write(p0.toPath(), new byte[0]);
		for (int off = 100000; off < data.length; off += 7000)
			out.write(data, off, Math.min(7000, data.length - off));
		out.close();

		ArrayList<ChunkInfo> chunks = bf.getChunks();
		assertEquals(3, chunks.size());
		// Only chunk 0 is on id 11; chunks 1 and 2 failed over to id 22.
		assertEquals(List.of(11L, 22L, 22L), List.of(chunks.get(0).getDestId(), chunks.get(1).getDestId(), chunks.get(2).getDestId()));
		assertEquals(List.of(100000L, 100000L, 50000L), List.of(chunks.get(0).getLength(), chunks.get(1).getLength(), chunks.get(2).getLength()));
		assertTrue(new File(tmp, "p1/dest/blocks/2024-02-01-12-00-00/pooled.bin.2").isFile());
		// Chunk 0 was never rewritten to the second destination.
		assertFalse(new File(tmp, "p1/dest/blocks/2024-02-01-12-00-00/pooled.bin.0").exists());

		// back online, the file reads back whole from both destinations
		assertTrue(p0.delete());
		// The placeholder file was deleted just before, so the folder can take its name back.
		assertTrue(away.renameTo(p0));
		// Reading back needs both destinations, since the chunks are split between them.
		assertArrayEquals(data, readBack(pool, bf));
	}

	@Test
	void aDestinationThatCannotBeReachedFailsTheFlush() throws Exception
	{
		// every write and every free-space query fails
		CloudManager unreachable = new CloudManager(new File(tmp, "work"), null, new CloudSettings(), (CloseableSink) null)
		{
			// Every override makes this manager fail or find nothing: getFileAttribute returns
			// null, delete reports false, and writes and free-space queries throw.
			public IAccessInfo getAccessInfo() { return new LocalAccessInfo(null, new File(tmp, "gone").getPath()); }
			protected FileAttribute getFileAttribute(String p, String n, FileSystemObjectType t, boolean c, boolean e) { return null; }
			public boolean mkdirs(String path) { return true; }
			public boolean delete(String path) { return false; }
			public OutputStream getOutputStream(String path) throws CloudException { throw new CloudException("unreachable"); }
			public long getFreeSpace() throws CloudException { throw new CloudException("unreachable"); }
		};
		// A pool with the single id 11, so there is no other destination to fail over to.
		CloudDestinationSet pool = new CloudDestinationSet(new ArrayList<Long>(List.of(11L)), new ArrayList<CloudManager>(List.of(unreachable)), 99L);
		// One 8-byte chunk; the eight bytes written fill it exactly.
		ChunkedOutputStream out = new ChunkedOutputStream(KEYS, pool, backupFile("/home/u/lost.bin", 8), 0, 8, 1);
		out.write(new byte[8], 0, 8);
		// ends the back-off waits early, as close() does
		Thread waker = new Thread(() -> { while (!Thread.interrupted()) { synchronized (out) { out.notifyAll(); } try { Thread.sleep(5); } catch (InterruptedException e) { return; } } });
		// Every 5 ms the waker calls notifyAll on the stream's own monitor, until it is
		// interrupted.
		waker.start();
		try {
			// Runs in a separate thread bounded at 20 s, so a retry loop that never gives up fails
			// the test instead of hanging it; close must end with CloudException.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> { assertThrows(CloudException.class, out::close); });
		} finally {
			// Interrupting in finally stops the waker even when the assertion fails.
			waker.interrupt();
		}
	}

	@Test
	void chunksEndAtTheChunkSizeWhateverTheWrites() throws Exception
	{
		CloudDestinationSet pool = pool(new File(tmp, "single"));
		byte[] data = new byte[23];
		new Random(9).nextBytes(data);
		BackupFile bf = backupFile("/home/u/small.bin", data.length);
		// 8-byte chunks, starting at pool index 0.
		ChunkedOutputStream out = new ChunkedOutputStream(KEYS, pool, bf, 0, 8, 1);
		out.write(data, 0, 8); // exactly at the boundary
		out.write(data, 8, 5);
		out.write(data, 13, 10); // across the boundary
		out.close();
		// 8 + 5 + 10 = 23 bytes give chunks of 8, 8 (5 + 3) and 7, whatever the write sizes.
		assertEquals(List.of(8L, 8L, 7L), lengths(bf));
		assertArrayEquals(data, readBack(pool, bf));

		// a file ending at a chunk boundary gets no empty last chunk
		BackupFile even = backupFile("/home/u/even.bin", 16);
		out = new ChunkedOutputStream(KEYS, pool, even, 0, 8, 1);
		out.write(data, 0, 8);
		out.write(data, 8, 8);
		out.close();
		// 16 bytes end exactly on the second boundary, so close adds no third, empty chunk.
		assertEquals(List.of(8L, 8L), lengths(even));
		// A write after close fails with CloudException.
		assertThrows(CloudException.class, () -> { OutputStream o = new ChunkedOutputStream(KEYS, pool, even, 0, 8, 1); o.close(); o.write(1); });
	}

	/**
	 * Lists the recorded chunk lengths in chunk order.
	 */
	private static List<Long> lengths(BackupFile bf)
	{
		List<Long> out = new ArrayList<Long>();
		for (ChunkInfo c : bf.getChunks())
			out.add(c.getLength());
		return out;
	}
}
