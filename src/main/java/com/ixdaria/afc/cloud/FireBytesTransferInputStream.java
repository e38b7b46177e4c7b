/*
 * Passes every read straight to the wrapped stream; the length, set at construction, is only
 * reported and never changed by reading.
 */
package com.ixdaria.afc.cloud;

import java.io.FilterInputStream;
import java.io.InputStream;

/** The data of a downloaded item with its length as the service gave it. */
public class FireBytesTransferInputStream extends FilterInputStream
{
	private final long length;

	public FireBytesTransferInputStream(InputStream in, long length)
	{
		super(in);
		this.length = length;
	}

	public long getLength()
	{
		return length;
	}
}
