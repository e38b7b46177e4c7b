/*
 * Frames data for DecompressInputStream. The constructor writes the flag byte straight to the
 * underlying stream before any data, and every later write, flush and close goes to the target it
 * chose.
 */
package com.ixdaria.afc.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes one flag byte (1 = GZIP follows, 0 = stored) and then the data, gzipped when compress is
 * set. {@link DecompressInputStream} reads both.
 */
public class CompressOutputStream extends FilterOutputStream
{
    static final int STORED = 0, GZIP = 1;
    private final OutputStream target;
    private boolean closed = false;

    public CompressOutputStream(OutputStream out, boolean compress) throws IOException
    {
        super(out);
        out.write(compress ? GZIP : STORED);
        // The GZIP stream wraps the same underlying stream, so the flag byte stays uncompressed
        // ahead of the GZIP header.
        this.target = compress ? new GZIPOutputStream(out, 65536) : out;
    }

    @Override
    public void write(int b) throws IOException
    {
        target.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        target.write(b, off, len);
    }

    @Override
    public void flush() throws IOException
    {
        target.flush();
    }

    @Override
    public void close() throws IOException
    {
        // A second close returns at once, so the GZIP trailer is not written twice.
        if (closed)
            return;
        closed = true;
        target.close();
    }
}
