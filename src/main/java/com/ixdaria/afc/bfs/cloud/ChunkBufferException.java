/*
 * Signals a buffer that the stream did not lend, or one returned twice.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * A chunk buffer that cannot be taken from or given back to the buffers of a chunked stream.
 */
public class ChunkBufferException extends CloudException
{
	public ChunkBufferException(String msg)
	{
		super(msg);
	}
}
