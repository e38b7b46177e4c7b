/*
 * Wraps a PipedInputStream and forwards both read methods to it unchanged.
 */
package com.alrero.cbs;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;

/**
 * Read end of an upload pipe. release() closes the pipe, so a writer still feeding it gets an error
 * instead of waiting for a reader that has gone.
 */
public class PipedUploadStream extends InputStream
{
	private final PipedInputStream pipe;

	public PipedUploadStream(PipedInputStream pipe)
	{
		this.pipe = pipe;
	}

	public int read() throws IOException
	{
		return pipe.read();
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		return pipe.read(buf, off, len);
	}

	public void release() throws IOException
	{
		// close does the same as release; after the read end is closed, a write on the connected
		// PipedOutputStream throws IOException.
		pipe.close();
	}

	public void close() throws IOException
	{
		release();
	}
}
