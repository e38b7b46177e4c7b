/*
 * Appends raw bytes and length-prefixed strings to an array that grows as needed; toByteArray
 * copies out only the written part.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.ByteOrderUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A growing byte buffer that records are written into, strings in the layout
 * ByteOrderUtils.readString reads (4-byte big-endian length, then UTF-8 bytes).
 */
public final class BytesWriter
{
	private byte[] buf = new byte[256];
	private int length;

	public void write(byte[] b, int off, int len)
	{
		ensure(len);
		System.arraycopy(b, off, buf, length, len);
		length += len;
	}

	public void writeString(String s)
	{
		try {
			ensure(ByteOrderUtils.writeString(s, "UTF8", null, 0, true));
			// The first call, with no target array, gives the room to reserve; the second writes
			// at length and returns the new length.
			length = ByteOrderUtils.writeString(s, "UTF8", buf, length, true);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getLength()
	{
		return length;
	}

	public byte[] toByteArray()
	{
		return Arrays.copyOf(buf, length);
	}

	private void ensure(int more)
	{
		if (length + more > buf.length)
			buf = Arrays.copyOf(buf, Math.max(buf.length * 2, length + more));
	}
}
