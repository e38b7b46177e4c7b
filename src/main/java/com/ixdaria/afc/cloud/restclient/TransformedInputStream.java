/*
 * Pulls up to 64 KiB at a time from the wrapped stream, pushes it through the sink (an encrypting
 * stream or the plain buffer) and hands out whatever the buffer has collected.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.io.Crypto;
import com.ixdaria.afc.io.EncryptOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the wrapped stream encrypted with the settings' key (the format of EncryptOutputStream);
 * without encryption the bytes pass unchanged.
 */
public class TransformedInputStream extends FilterInputStream
{
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final OutputStream sink;
	private final byte[] temp = new byte[65536];
	private byte[] pending = new byte[0];
	private int pos = 0;
	private boolean eof = false;

	public TransformedInputStream(InputStream in, Crypto settings)
	{
		super(in);
		sink = settings != null && settings.isEncrypted() ? new EncryptOutputStream(out, settings.getKey()) : out;
	}

	@Override
	public int read() throws IOException
	{
		byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		// Loops because the sink may hold back bytes and leave the buffer empty after a chunk;
		// more input is read until output appears or the input ends.
		while (pos == pending.length)
		{
			if (eof)
				return -1;
			int n = in.read(temp);
			if (n < 0)
			{
				// Closing the sink flushes its last bytes into the buffer; a ByteArrayOutputStream
				// stays readable after close.
				sink.close();
				eof = true;
			}
			else
			{
				sink.write(temp, 0, n);
			}
			pending = out.toByteArray();
			out.reset();
			pos = 0;
		}
		int n = Math.min(len, pending.length - pos);
		System.arraycopy(pending, pos, b, off, n);
		pos += n;
		return n;
	}
}
