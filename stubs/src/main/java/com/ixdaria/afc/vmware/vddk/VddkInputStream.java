package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.io.RandomAccessInput;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the VDDK reader of a virtual disk of a VM (native library). VDDK is unavailable
 * on this platform, so no disk can be opened.
 */
public class VddkInputStream extends InputStream implements RandomAccessInput
{
	public VddkInputStream(VddkSession session, String path, String extName, long fileSize, VddkRequester requester) throws VddkException
	{
		throw new VddkException("VDDK is unavailable on this platform: cannot open \"" + path + "\"");
	}

	public void seek(long position) throws IOException
	{
		throw new VddkException("VDDK is unavailable on this platform");
	}

	public int read() throws IOException
	{
		throw new VddkException("VDDK is unavailable on this platform");
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		throw new VddkException("VDDK is unavailable on this platform");
	}

	public long length() throws IOException
	{
		throw new VddkException("VDDK is unavailable on this platform");
	}

	public void close() throws IOException
	{
	}

	/** The disk this stream reads; no stream opens on this platform. */
	public String getUrl()
	{
		throw new IllegalStateException("VDDK is unavailable on this platform");
	}

	public boolean isClosed()
	{
		return true;
	}
}
