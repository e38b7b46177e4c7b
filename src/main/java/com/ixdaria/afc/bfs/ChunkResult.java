/*
 * Pairs the chunk list of a file with one stream over the chunks' data; the caller closes it when
 * done.
 */
package com.ixdaria.afc.bfs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The chunks of a backup file opened for reading: their list and one stream over their data, in
 * order. close() closes the stream.
 */
public class ChunkResult<T> implements Closeable
{
	private final List<T> chunks;
	private final InputStream stream;

	public ChunkResult(List<T> chunks, InputStream stream)
	{
		this.chunks = chunks;
		this.stream = stream;
	}

	public List<T> getChunks()
	{
		return chunks;
	}

	public InputStream getStream()
	{
		return stream;
	}

	public void close() throws IOException
	{
		// Only the stream is closed, and the chunk list stays usable. A null stream makes close
		// throw.
		stream.close();
	}
}
