/*
 * Reads a file's chunks by asking the source factory for the RestoreFile that matches the chunk
 * info and its id, then opening that file through the factory. Its id joins "chunks", the info's
 * backup job and its id. It is cacheable only when the caller says the data comes from a shared
 * block.
 */
package com.ixdaria.obx.core.restore.file.cdc.source;

import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.obx.core.restore.file.cdc.SourceFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The chunks of the file a chunk info names (by its file id and job), read in order through a
 * buffer of the settings' size.
 */
public class ChunkedSource extends SourceReader
{
	protected final ChunkInfo info;
	private final SourceSettings settings;

	public ChunkedSource(SourceFactory factory, BackupFileCloud access, ChunkInfo info, SourceSettings settings)
	{
		super(factory, access);
		this.info = info;
		this.settings = settings;
	}

	public String getId()
	{
		// Example: job "j1" and id "42" give "chunks:j1:42".
		return "chunks:" + info.getBackupJob() + ":" + info.getId();
	}

	public String getName()
	{
		return info.getFullSourcePath();
	}

	public boolean isCacheable(boolean isSharedBlock)
	{
		return isSharedBlock;
	}

	public RestoreFile getFile() throws IOException
	{
		return factory.getFile(access, info, info.getId());
	}

	protected InputStream open() throws IOException
	{
		InputStream in = factory.open(access, getFile());
		// No buffer is added when there are no settings or the size is zero or less.
		return settings != null && settings.getBufferSize() > 0 ? new BufferedInputStream(in, settings.getBufferSize()) : in;
	}
}
