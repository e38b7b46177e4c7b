/*
 * Wraps an upload stream so each read first checks that the manager still has a service, and
 * counts the bytes actually returned.
 */
package com.ixdaria.afc.cloud;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The data of a large upload; it counts what was sent, and stops with an error once the manager
 * was closed, so a long upload does not go on after its manager is gone.
 */
final class MultipartInputStream extends FilterInputStream
{
	private final RestCloudManager manager;
	private long count;

	MultipartInputStream(RestCloudManager manager, InputStream in)
	{
		super(in);
		this.manager = manager;
	}

	@Override
	public int read() throws IOException
	{
		check();
		int b = super.read();
		// End of stream (-1) and zero-length reads add nothing, so count equals the bytes handed
		// out.
		if (b >= 0) {
			count++;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		check();
		int n = super.read(b, off, len);
		if (n > 0) {
			count += n;
		}
		return n;
	}

	private void check() throws IOException
	{
		// A null service counts as a closed manager; the message includes count, e.g. "after 1000
		// bytes".
		if (manager.getService() == null) {
			throw new IOException("[RestCloudManager.MultipartInputStream] the manager was closed after " + count + " bytes");
		}
	}

	long getCount()
	{
		return count;
	}
}
