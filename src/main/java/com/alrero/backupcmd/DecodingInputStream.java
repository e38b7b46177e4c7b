/*
 * Peeks at the first two bytes of a reply and wraps the stream in a GZIP decoder when they match
 * the GZIP signature. The constructor hands the chosen stream to FilterInputStream.
 */
package com.alrero.backupcmd;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reply stream of the backup server: a reply sent compressed (GZIP, recognised by its magic
 * bytes) is inflated, any other is passed through.
 */
public final class DecodingInputStream extends FilterInputStream
{
	public DecodingInputStream(InputStream in) throws IOException
	{
		super(decode(in));
	}

	private static InputStream decode(InputStream in) throws IOException
	{
		BufferedInputStream b = new BufferedInputStream(in, 8192);
		// The two-byte mark lets reset rewind after peeking, so the decoder or the caller still
		// sees the signature bytes.
		b.mark(2);
		int m1 = b.read();
		int m2 = b.read();
		b.reset();
		// A missing byte reads as -1, so an empty or one-byte reply fails the check and is passed
		// through.
		if (m1 == 0x1f && m2 == 0x8b)
		{
			return new GZIPInputStream(b, 8192);
		}
		return b;
	}
}
