/*
 * Writes a restored file's bytes through a RandomAccessFile that opens lazily, at a tracked
 * position. Every write seeks to that position first, so a writer closed between passes (for
 * example by OutputManager) reopens and carries on at the same byte. init() sets the position from
 * what is already restored, and isReady() compares the file's length with the expected size.
 */
package com.ixdaria.obx.core.restore.file.cdc.output;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * The output of one restored file: bytes are written at its position into the file it writes
 * (the target, or a partial file). init() sets where a pass goes on and the size to reach; reset()
 * starts the output from zero; finish() closes it once its data is complete.
 */
public abstract class OutputWriter
{
	private RandomAccessFile out;
	private long position;
	private long expectedSize;

	/** The file the bytes are written into. */
	protected abstract File getOutputFile();

	/** Bytes may be written in several passes (each going on where the last ended). */
	public boolean supportsChunkWrite()
	{
		return true;
	}

	public void init(long restoredSize, long expectedSize)
	{
		// A negative restored size counts as none: init(-1, 500) starts at 0 with 500 bytes to
		// reach.
		this.position = Math.max(0L, restoredSize);
		this.expectedSize = expectedSize;
	}

	public long getPosition()
	{
		return position;
	}

	public void reset()
	{
		try
		{
			position = 0L;
			// Truncates the file to empty so data from an earlier attempt does not remain past the
			// new end; an I/O failure is rethrown unchecked.
			open().setLength(0L);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public synchronized void write(byte[] b, int off, int len) throws IOException
	{
		RandomAccessFile f = open();
		// Seeking on every write keeps the data in place after a reopen, since a reopened file
		// starts at offset 0.
		f.seek(position);
		f.write(b, off, len);
		position += len;
	}

	private synchronized RandomAccessFile open() throws IOException
	{
		if (out == null)
		{
			File f = getOutputFile();
			File dir = f.getAbsoluteFile().getParentFile();
			if (dir != null)
				dir.mkdirs();
			out = new RandomAccessFile(f, "rw");
		}
		return out;
	}

	/** Closes the file (a later write opens it again). */
	public synchronized void close() throws IOException
	{
		if (out != null)
		{
			out.close();
			out = null;
		}
	}

	public void finish() throws IOException
	{
		close();
	}

	/** The output holds the whole file. */
	public boolean isReady()
	{
		// Only the length is checked: with expectedSize 500, any 500-byte file counts as ready.
		return getOutputFile().length() == expectedSize;
	}

	/** The work left after the data is written (none). */
	public WriteTask getWriteTask()
	{
		return null;
	}
}
