/*
 * Opens the block file named by the chunk info's data id, skips to the info's offset and returns
 * that stream wrapped with the info's length. getFile() instead looks up the file by the info's
 * own id, so the file restored and the block read are found by different ids.
 */
package com.ixdaria.obx.core.restore.file.cdc.source;

import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.obx.core.restore.file.cdc.SourceFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The data of a file kept only in a shared data block: the block (the backup file with the
 * chunk info's data id) read from the info's offset for its length. Shared blocks are cacheable.
 */
public class SharedBlockSource extends SourceReader
{
	private final ChunkInfo info;

	public SharedBlockSource(SourceFactory factory, BackupFileCloud access, ChunkInfo info)
	{
		super(factory, access);
		this.info = info;
	}

	public String getId()
	{
		// The part of the block that is one file's data: the file id names it.
		return "block:" + info.getBackupJob() + ":" + info.getDataID() + ":" + info.getId();
	}

	public String getName()
	{
		return info.getFullSourcePath();
	}

	public boolean isCacheable(boolean isSharedBlock)
	{
		return true;
	}

	public RestoreFile getFile() throws IOException
	{
		return factory.getFile(access, info, info.getId());
	}

	protected InputStream open() throws IOException
	{
		InputStream in = factory.open(access, factory.getFile(access, info, info.getDataID()));
		long skip = info.getOffset();

		// Skips by reading at most 64 KiB at a time: an offset of 100000 takes one read of up to
		// 65536 bytes, then further reads for the rest. If the block ends before the offset, that
		// is an error.
		while (skip > 0)
		{
			int n = in.read(new byte[(int) Math.min(65536, skip)]);
			if (n < 0)
				throw new IOException("[SharedBlockSource] Block " + info.getDataID() + " ends before offset " + info.getOffset());
			skip -= n;
		}

		// Wraps the stream, now positioned at the offset, with the info's length as its limit.
		return new com.ixdaria.afc.io.InputStreams.LimitedInputStream(in, info.getLength());
	}
}
