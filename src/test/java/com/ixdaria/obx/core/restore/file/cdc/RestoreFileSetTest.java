/*
 * Tests write random bytes in chunks through CloudChunkOutputStream into a destination that is a
 * local folder, naming each chunk with KEYS, and register the file with a BackupFileCloud. They
 * then restore it with FolderRestore, calling doRestore, waitUntilIdle and destroy in that order.
 * Results are checked as restored bytes, an empty _partial folder, or no output when a chunk is
 * lost. A last test checks that the chunk info of a file larger than 2 GiB carries its full
 * length.
 */
package com.ixdaria.obx.core.restore.file.cdc;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.afc.bfs.cloud.ChunkKeyResolver;
import com.ixdaria.afc.bfs.cloud.CloudChunkOutputStream;
import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.FileRestorer;
import com.ixdaria.obcs.BackupSetContext;
import com.ixdaria.obx.core.restore.file.cdc.output.DirectWriter;
import com.ixdaria.obx.core.restore.file.cdc.output.OutputWriter;
import com.ixdaria.obx.core.restore.file.cdc.output.PartialOutputWriter;
import com.ixdaria.obx.core.restore.file.cdc.output.RestoreFileInfo;
import com.ixdaria.obx.core.restore.file.cdc.source.SourceSettings;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A file written in chunks to a local destination and restored by a CDC restore (a small concrete
 * RestoreFileSet) into a folder.
 */
class RestoreFileSetTest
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

	/** Restores into a folder, through a partial file (chunk writes) or straight into the target (whole file). */
	private static class FolderRestore extends RestoreFileSet
	{
		private final com.ixdaria.obc.core.rset.file.RestoreContext run;
		private final File folder;
		private final boolean direct;

		FolderRestore(com.ixdaria.obc.core.rset.file.RestoreContext run, RestoreContext context, File folder, boolean direct)
		{
			super(context, 1, 1, 1);
			this.run = run;
			this.folder = folder;
			this.direct = direct;
		}

		/**
		 * Every file is restored, whatever its chunk info.
		 */
		protected boolean shouldRestore(RestoreFile file, ChunkInfo chunkInfo)
		{
			return true;
		}

		/**
		 * PartialOutputWriter takes chunk writes into a partial file. The direct writer refuses
		 * chunk writes, so the file must reach it whole and in order.
		 */
		protected OutputWriter createWriter(RestoreFileInfo fileInfo)
		{
			File target = new File(folder, fileInfo.getName());
			if (!direct)
				return new PartialOutputWriter(target);
			return new DirectWriter(target)
			{
				@Override
				public boolean supportsChunkWrite()
				{
					return false;
				}
			};
		}

		protected FileRestorer createRestoreFileSet(RestoreFile file)
		{
			return new FileRestorer(run, DownloadFileSet.getInstance(getFileAccess(file), file), new File(folder, file.getName()), "");
		}
	}

	/**
	 * Set by backUp and read by restoreSet, so each test backs up before it restores.
	 */
	private BackupFileCloud access;

	private RestoreFile backUp(byte[] data) throws Exception
	{
		File dest = new File(tmp, "dest");
		dest.mkdirs();
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<CloudManager> managers = new ArrayList<CloudManager>();
		ids.add(1L);
		// One destination, id 1, stored in the dest folder with its own work folder.
		managers.add(CloudManager.createCloudManager(new LocalAccessInfo(null, dest.getPath()), new File(tmp, "work"), new CloudSettings(), null));
		CloudDestinationSet pool = new CloudDestinationSet(ids, managers, 1L);

		// The entry for /home/u/big.bin in the job; both size fields and the size string equal
		// data.length.
		BackupFile bf = new BackupFile(null, "", "2024-02-01-12-00-00", "/home/u/big.bin", "F", 0L, "", true, "0", data.length, data.length, "Current", 0, 0,
			"2024-02-01-12-00-00", "", "", "", "", "", "", "", "", Long.toString(data.length), "", 0L, 0L, -1L, false, -1L, "");
		// Chunks hold at most 100000 bytes, so 250000 bytes give three: 100000, 100000 and 50000.
		// Closing the stream writes the last chunk.
		try (OutputStream out = new CloudChunkOutputStream(KEYS, pool, bf, 0, 100000))
		{
			out.write(data);
		}
		access = new BackupFileCloud(null, KEYS, pool);
		access.addBackupFile(bf);
		return new RestoreFile(bf);
	}

	private RestoreFileSet restoreSet(File folder, boolean direct)
	{
		com.ixdaria.obc.core.rset.file.RestoreContext run = new com.ixdaria.obc.core.rset.file.RestoreContext();
		// The backup set's temporary folder is tmp/temp, where the _partial folder the tests
		// inspect lives.
		RestoreJob job = new RestoreJob(run, new RestoreBackupSet(access, new File(tmp, "temp"), ""), new BackupSetContext(tmp, Locale.ENGLISH));
		return new FolderRestore(run, new RestoreContext(job, null, new SourceSettings(8192), null), folder, direct);
	}

	private static void restore(RestoreFileSet set, RestoreFile file) throws Exception
	{
		// waitUntilIdle lets the restore workers finish before destroy releases the set.
		set.doRestore(file);
		set.waitUntilIdle();
		set.destroy();
	}

	@Test
	void restoresAFileOfChunksIntoAFolder() throws Exception
	{
		byte[] data = new byte[250000];
		new Random(7).nextBytes(data);
		RestoreFile file = backUp(data);
		assertEquals(3, file.getChunks().size());

		File chunked = new File(tmp, "chunked");
		restore(restoreSet(chunked, false), file);
		assertArrayEquals(data, Files.readAllBytes(new File(chunked, "big.bin").toPath()));
		// The partial folder is empty because the finished partial file was moved to its target.
		assertArrayEquals(new String[0], new File(tmp, "temp/_partial").list(), "the partial file was put in place");

		// an output that cannot take chunk writes gets the file whole, in order
		File whole = new File(tmp, "whole");
		restore(restoreSet(whole, true), file);
		assertArrayEquals(data, Files.readAllBytes(new File(whole, "big.bin").toPath()));
	}

	@Test
	void aMissingChunkLeavesNoFileBehind() throws Exception
	{
		byte[] data = new byte[250000];
		new Random(8).nextBytes(data);
		RestoreFile file = backUp(data);
		// Deletes the second chunk, index 1, along the key layout under dest.
		assertTrue(new File(tmp, "dest/blocks/2024-02-01-12-00-00/big.bin.1").delete());

		File folder = new File(tmp, "out");
		restore(restoreSet(folder, false), file);
		// A restore missing a chunk leaves neither a target file nor a partial file.
		assertFalse(new File(folder, "big.bin").exists());
		assertArrayEquals(new String[0], new File(tmp, "temp/_partial").list(), "the partial file was deleted");
	}

	@Test
	void theChunkOfAFileOver2GiBDescribesAllItsData()
	{
		// 3 GiB is 3 × 2^30 = 3221225472 bytes, above Integer.MAX_VALUE, so the length only
		// survives if it stays a long all the way through.
		long size = 3L << 30;
		BackupFile bf = new BackupFile(null, "", "2024-02-01-12-00-00", "/home/u/disk.img", "F", 0L, "", true, "0", size, size, "Current", 0, 0,
			"2024-02-01-12-00-00", "", "", "", "", "", "", "", "", Long.toString(size), "", 0L, 0L, -1L, false, -1L, "");
		assertEquals(size, new BackupFileCloud(null, KEYS, null).getChunkInfo("", "/home/u/disk.img", new RestoreFile(bf), true).getLength());
	}
}
