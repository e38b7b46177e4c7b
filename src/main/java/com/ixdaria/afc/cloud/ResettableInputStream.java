/*
 * Wraps a source stream for retried uploads. Reads replay buffered bytes first, then pull from the
 * source and copy what they get into the buffer while it has room. Once a read does not fit, the
 * stream is marked overflowed for good and reset refuses.
 */
package com.ixdaria.afc.cloud;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the first bytes read from its source (up to bufSize) so that an upload can be sent again
 * from the start after a failed attempt. reset() rewinds to the first byte; it fails once more was
 * read than the buffer holds.
 */
public class ResettableInputStream extends InputStream
{
	private final InputStream src;
	private final byte[] buffer;
	/**
	 * filled counts the buffered bytes; pos counts the bytes handed out since the last rewind and
	 * can pass filled after an overflow.
	 */
	private int filled;
	private int pos;
	private boolean overflow;

	public ResettableInputStream(InputStream src, int bufSize)
	{
		this.src = src;
		this.buffer = new byte[Math.max(1, bufSize)];
	}

	@Override
	public int read() throws IOException
	{
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		// A return of 0 from the array read is treated as end of stream too.
		return n <= 0 ? -1 : (one[0] & 0xff);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0) {
			return 0;
		}
		// After a reset, bytes come only from the buffer until pos reaches filled; one call never
		// mixes buffered and source bytes.
		if (pos < filled) {
			int n = Math.min(len, filled - pos);
			System.arraycopy(buffer, pos, b, off, n);
			pos += n;
			return n;
		}
		int n = src.read(b, off, len);
		if (n > 0) {
			// A read that does not fit whole is not stored even in part: with a 4-byte buffer,
			// reading 3 and then 2 bytes sets overflow, and reset then throws.
			if (!overflow && filled + n <= buffer.length) {
				System.arraycopy(b, off, buffer, filled, n);
				filled += n;
			} else {
				overflow = true;
			}
			pos += n;
		}
		return n;
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}

	@Override
	public synchronized void reset() throws IOException
	{
		if (overflow) {
			throw new IOException("[ResettableInputStream] Cannot rewind: more than " + buffer.length + " bytes were read");
		}
		pos = 0;
	}

	@Override
	public void close() throws IOException
	{
		src.close();
	}
}
