/*
 * Wraps a stream of a virtual disk's data and carries two sizes beside it; both are set once by
 * the constructor and only read afterwards, and the stream itself is handed to UserInputStream.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.io.UserInputStream;

import java.io.InputStream;

/**
 * The data of a virtual disk as it is uploaded, with the size of the areas left out (unused or
 * deleted data) and of the areas looked at; -1 where not known.
 */
public class VirtualDiskInputStream extends UserInputStream
{
	private final long skippedSize;
	private final long areaSize;

	public VirtualDiskInputStream(InputStream in, long skippedSize, long areaSize)
	{
		super(in);
		this.skippedSize = skippedSize;
		this.areaSize = areaSize;
	}

	public long getSkippedSize()
	{
		return skippedSize;
	}

	public long getAreaSize()
	{
		return areaSize;
	}
}
