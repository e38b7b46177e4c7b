/*
 * Waits until the first read or skip to read the flag byte. From then on, all data comes from the
 * stream that flag selects: a GZIP reader over the input, or the input itself.
 */
package com.ixdaria.afc.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/** Reads what {@link CompressOutputStream} wrote, gzipped or stored. */
public class DecompressInputStream extends FilterInputStream
{
    private InputStream source;

    public DecompressInputStream(InputStream in)
    {
        super(in);
    }

    private InputStream source() throws IOException
    {
        if (source == null)
        {
            int flag = in.read();
            // An input with no bytes gives flag -1 and is treated as stored, so reads return -1
            // instead of failing. Any flag other than 0, 1 or -1 throws.
            if (flag == CompressOutputStream.GZIP)
                source = new GZIPInputStream(in, 65536);
            else if (flag == CompressOutputStream.STORED || flag < 0)
                source = in;
            else
                throw new IOException("[DecompressInputStream] Unknown compression flag " + flag);
        }
        return source;
    }

    @Override
    public int read() throws IOException
    {
        return source().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        return source().read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException
    {
        return source().skip(n);
    }

    @Override
    public int available() throws IOException
    {
        // Returns 0 before the first read, so asking for availability never consumes the flag
        // byte.
        return source == null ? 0 : source.available();
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }

    @Override
    public void close() throws IOException
    {
        // Closing the GZIP reader also closes the input beneath it, so only one of the two is
        // closed.
        if (source != null && source != in)
            source.close();
        else
            in.close();
    }
}
