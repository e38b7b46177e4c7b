/*
 * Mirrors every byte read to a DataOutputStream in length-prefixed chunks, including bytes
 * consumed by skip; close writes the zero-length terminator once and closes only the source,
 * leaving the mirror stream to its owner.
 */
package com.alrero.backupcmd;

import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes the data through and also sends it to a second stream in chunks of at most windowSize
 * bytes, each chunk preceded by its length (an int); a zero length ends it on close.
 */
public final class TeeInputStream extends FilterInputStream
{
    private final DataOutputStream out;
    private final int window;
    private boolean closed = false;

    public TeeInputStream(InputStream in, DataOutputStream out, int windowSize)
    {
        super(in);
        this.out = out;
        // A non-positive window falls back to 65536 bytes.
        this.window = windowSize > 0 ? windowSize : 65536;
    }

    public final int read() throws IOException
    {
        int c = super.read();
        if (c >= 0)
        {
            // A single byte is sent as a chunk of length 1; end of stream sends nothing.
            out.writeInt(1);
            out.write(c);
        }
        return c;
    }

    public final int read(byte[] b, int off, int len) throws IOException
    {
        int n = super.read(b, off, len);
        // Example: 150000 bytes with window 65536 are sent as chunks of 65536, 65536 and 18928.
        for (int p = 0; p < n; p += window)
        {
            int l = Math.min(window, n - p);
            out.writeInt(l);
            out.write(b, off + p, l);
        }
        return n;
    }

    public final long skip(long n) throws IOException
    {
        byte[] buf = new byte[(int) Math.min(n, 65536)];
        long done = 0;
        while (done < n)
        {
            int r = read(buf, 0, (int) Math.min(buf.length, n - done));
            // Stops early at end of stream, so the count returned is what was actually read.
            if (r < 0) break;
            done += r;
        }
        return done;
    }

    public final void close() throws IOException
    {
        if (!closed)
        {
            closed = true;
            out.writeInt(0);
            out.flush();
        }
        super.close();
    }
}
