/*
 * Pairs a stream with a size as given; neither is checked, and the holder never reads or closes
 * the stream.
 */
package com.ixdaria.obx.core.backup.file;

import java.io.InputStream;

/** An item's data already fetched in this session, with its size. */
public class SizedInputStreamHolder
{
	private final InputStream in;
	private final long size;

	public SizedInputStreamHolder(InputStream in, long size)
	{
		this.in = in;
		this.size = size;
	}

	public InputStream getInputStream()
	{
		return in;
	}

	public long getSize()
	{
		return size;
	}
}
