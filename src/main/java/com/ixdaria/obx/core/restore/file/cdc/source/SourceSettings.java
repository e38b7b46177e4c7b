/*
 * Holds the buffer size that ChunkedSource wraps its stream with; zero or less means unbuffered.
 */
package com.ixdaria.obx.core.restore.file.cdc.source;

/**
 * How the sources of a restore read: the size of the buffer each chunked source reads through.
 */
public class SourceSettings
{
	private final int bufferSize;

	public SourceSettings(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}
}
