/*
 * Wraps a stream and, once beginTracking() has been called, feeds every byte that passes through
 * read into a CRC32 and a counter. Bytes read before that call are neither counted nor
 * checksummed, and calling it again restarts both. skip() goes through read so skipped bytes are
 * included, and mark is reported as unsupported.
 */
package com.ixdaria.obc.core.rset.file;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * A download stream that, once beginTracking() was called (after the reply's status header),
 * counts the bytes read and keeps their CRC-32, so the restore can report progress and compare
 * the checksum of the downloaded data with the stored one.
 */
public class TrackingInputStream extends FilterInputStream
{
    private final CRC32 crc = new CRC32();
    private boolean tracking = false;
    private long bytesRead = 0L;

    public TrackingInputStream(InputStream in)
    {
        super(in);
    }

    public void beginTracking()
    {
        tracking = true;
        bytesRead = 0L;
        crc.reset();
    }

    public int read() throws IOException
    {
        int b = super.read();
        // read() returns -1 at end of stream, which must not enter the checksum or the count.
        if (b >= 0 && tracking)
        {
            crc.update(b);
            bytesRead++;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = super.read(b, off, len);
        if (n > 0 && tracking)
        {
            crc.update(b, off, n);
            bytesRead += n;
        }
        return n;
    }

    public long skip(long n) throws IOException
    {
        // skipped bytes must enter the checksum too, so they are read
        byte[] buf = new byte[8192];
        long left = n;
        while (left > 0)
        {
            // Example: skip(10000) reads 8192 and then 1808 bytes; if the stream ends after 5000
            // bytes, the loop stops and 5000 is returned.
            int r = read(buf, 0, (int) Math.min(buf.length, left));
            if (r < 0) break;
            left -= r;
        }
        return n - left;
    }

    /**
     * A reset would replay bytes that are already in the checksum, so mark is refused.
     */
    public boolean markSupported()
    {
        return false;
    }

    public long getBytesRead()
    {
        return bytesRead;
    }

    public long getChecksum()
    {
        return crc.getValue();
    }
}
