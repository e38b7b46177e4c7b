/*
 * Restores one source's file by handing a stream of it to ChunkHandler.write.
 */
package com.ixdaria.obx.core.restore.file.cdc;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obx.core.restore.file.cdc.cache.CacheEntry;
import com.ixdaria.obx.core.restore.file.cdc.source.SourceReader;

import java.io.IOException;

/**
 * Restores the file of a source (the sequential write's file, else the file the source names),
 * reading through the source's cache entry when it has one.
 */
class BakHandler
{
	final RestoreFileSet fileSet;

	BakHandler(RestoreFileSet fileSet)
	{
		this.fileSet = fileSet;
	}

	void restore(SourceReader source, SeqWrite seqRestore, CacheEntry cache) throws IOException
	{
		// A sequential write names the target file itself; otherwise the file the source names is
		// used.
		RestoreFile file = seqRestore != null ? seqRestore.getFile() : source.getFile();
		// With a cache entry, the stream comes from the cached copy, or from the source copied as
		// it is read. ChunkHandler.write closes whichever stream it gets.
		ChunkHandler.write(fileSet, file, cache != null ? cache.open(source) : source);
	}
}
