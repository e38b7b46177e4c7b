/*
 * Wraps an output stream so each array write first checks the transfer's settings and throws
 * CloudAbortException once they are interrupted. Null settings never stop it.
 */
package com.ixdaria.afc.cloud;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Where a cloud transfer writes what it reads from the destination; a write fails once the
 * transfer's settings are interrupted (the job is stopped).
 */
public class CloudOutputStream extends FilterOutputStream
{
	private final CloudSettings settings;

	public CloudOutputStream(OutputStream out, CloudSettings settings)
	{
		super(out);
		this.settings = settings;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		if (settings != null && settings.isInterrupted())
			throw new CloudAbortException("[CloudOutputStream] Transfer interrupted");
		// Writes straight to out instead of calling super, because FilterOutputStream's array
		// write would pass the bytes on one at a time.
		out.write(b, off, len);
	}
}
