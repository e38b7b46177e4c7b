/*
 * Wraps an input stream so every read first checks the transfer's settings and throws
 * CloudAbortException once they are interrupted. Null settings mean the stream is never stopped.
 */
package com.ixdaria.afc.cloud;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The data of a cloud transfer as the destination reads it; a read fails once the transfer's
 * settings are interrupted (the job is stopped).
 */
public class CloudInputStream extends FilterInputStream
{
	private final CloudSettings settings;

	public CloudInputStream(InputStream in, CloudSettings settings)
	{
		super(in);
		this.settings = settings;
	}

	public int read() throws IOException
	{
		// The check runs before the read, so a read already blocked inside the wrapped stream is
		// not cut short.
		check();
		return super.read();
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		// FilterInputStream.read(byte[]) calls this method, so whole-array reads are checked as
		// well.
		check();
		return super.read(b, off, len);
	}

	private void check() throws IOException
	{
		if (settings != null && settings.isInterrupted())
			throw new CloudAbortException("[CloudInputStream] Transfer interrupted");
	}
}
