/*
 * Pairs a target file with its ChunkInfo, unchanged after construction. Only the file has a
 * getter; BakHandler writes into it instead of into the source's own file.
 */
package com.ixdaria.obx.core.restore.file.cdc;

import com.ixdaria.afc.bfs.ChunkInfo;
import com.ixdaria.afc.bfs.RestoreFile;

/**
 * A sequential write: the file whose source is read and written in order on the calling thread,
 * and where its data lies (null when read as the file's own chunks).
 */
public class SeqWrite
{
	private final RestoreFile file;
	private final ChunkInfo info;

	public SeqWrite(RestoreFile file, ChunkInfo info)
	{
		this.file = file;
		this.info = info;
	}

	public RestoreFile getFile()
	{
		return file;
	}
}
