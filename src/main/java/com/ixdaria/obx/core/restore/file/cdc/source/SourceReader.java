/*
 * Turns a source into an InputStream that calls open() only at the first read and then passes
 * every read through to that stream. Subclasses supply open(), the id, the name and the file the
 * data restores. close() closes the inner stream only when one was opened, so closing a source
 * that was never read opens nothing.
 */
package com.ixdaria.obx.core.restore.file.cdc.source;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.BackupFileCloud;
import com.ixdaria.obx.core.restore.file.cdc.SourceFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the data of a restored file is read from: a stream over the stored data, opened at the
 * first read. Its id names it among the restore's sources; a cacheable source is worth keeping a
 * copy of (read for more than one file).
 */
public abstract class SourceReader extends InputStream
{
	protected final SourceFactory factory;
	protected final BackupFileCloud access;
	private InputStream in;

	protected SourceReader(SourceFactory factory, BackupFileCloud access)
	{
		this.factory = factory;
		this.access = access;
	}

	public abstract String getId();

	public abstract String getName();

	/**
	 * The flag says whether the data comes from a shared block, and each subclass decides what it
	 * counts for.
	 */
	public abstract boolean isCacheable(boolean isSharedBlock);

	/** The file the data restores. */
	public abstract RestoreFile getFile() throws IOException;

	protected abstract InputStream open() throws IOException;

	private InputStream in() throws IOException
	{
		if (in == null)
			in = open();
		return in;
	}

	@Override
	public int read() throws IOException
	{
		return in().read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return in().read(b, off, len);
	}

	@Override
	public void close() throws IOException
	{
		if (in != null)
			in.close();
	}
}
