package com.ixdaria.afc.vmware.vddk;

import java.io.IOException;

/**
 * Stand-in for the VDDK (native library) reader that streams a virtual disk delta: header, the
 * encoded disk spec and the changed areas. VDDK is unavailable on this platform, so it cannot be
 * opened.
 */
public class VddkDeltaReader
{
	public VddkDeltaReader(VddkSession session, VddkOptions options, Object diskSpec, String version, byte[] spec, String localPath)
		throws VddkException
	{
		throw new VddkException("VDDK is unavailable on this platform: cannot read the delta of \"" + localPath + "\"");
	}

	public int read(byte[] buffer) throws IOException
	{
		throw new VddkException("VDDK is unavailable on this platform");
	}

	public long getBytesRead()
	{
		throw new IllegalStateException("VDDK is unavailable on this platform");
	}

	public long getTotalBytes()
	{
		throw new IllegalStateException("VDDK is unavailable on this platform");
	}

	public void close() throws IOException
	{
	}
}
