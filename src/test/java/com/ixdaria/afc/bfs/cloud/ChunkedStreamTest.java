package com.ixdaria.afc.bfs.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.LocalAccessInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A backup file written in chunks to a pool of two local destinations and read back whole.
 */
class ChunkedStreamTest
{
	@TempDir
	File tmp;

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
		ArrayList<Long> ids = new ArrayList<Long>(List.of(11L, 22L));
		ArrayList<CloudManager> managers = new ArrayList<CloudManager>();
		for (int i = 0; i < 2; i++)
		{
			File dest = new File(tmp, "dest" + i);
			dest.mkdirs();
			managers.add(CloudManager.createCloudManager(new LocalAccessInfo(null, dest.getPath()), new File(tmp, "work"), new CloudSettings(), null));
		}
		CloudDestinationSet pool = new CloudDestinationSet(ids, managers, 99L);

		byte[] data = new byte[250000];
		new Random(3).nextBytes(data);
		BackupFile bf = new BackupFile(null, "", "2024-02-01-12-00-00", "/home/u/big.bin", "F", 0L, "", true, "0", data.length, data.length,
				"Current", 0, 0, "2024-02-01-12-00-00", "", "", "", "", "", "", "", "", Long.toString(data.length), "", 0L, 0L, -1L, false, -1L, "");

		OutputStream out = new CloudChunkOutputStream(KEYS, pool, bf, 1, 100000);
		for (int off = 0; off < data.length; off += 7000)
			out.write(data, off, Math.min(7000, data.length - off));
		out.close();

		ArrayList<ChunkInfo> chunks = bf.getChunks();
		assertEquals(3, chunks.size());
		for (ChunkInfo c : chunks)
			assertEquals(22L, c.getDestID(), "written to the start destination of the pool");
		assertEquals(100000 + 100000 + 50000, chunks.get(0).getLength() + chunks.get(1).getLength() + chunks.get(2).getLength());
		assertTrue(new File(tmp, "dest1/blocks/2024-02-01-12-00-00/big.bin.2").isFile());

		ByteArrayOutputStream back = new ByteArrayOutputStream();
		try (InputStream in = new ChunkedInputStream(KEYS, pool, bf))
		{
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;)
				back.write(buf, 0, n);
		}
		assertArrayEquals(data, back.toByteArray());

		// a chunk whose destination is not in the pool cannot be read
		bf.getChunks().set(1, new ChunkInfo(33L, 100000));
		InputStream broken = new ChunkedInputStream(KEYS, pool, bf);
		assertThrows(CloudException.class, () -> { while (broken.read(new byte[4096]) != -1) { } });
	}
}
