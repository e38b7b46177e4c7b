/*
 * Wraps another stream and keeps two running counts of what it yields. Reads add to both counts,
 * skips only to the total, so the difference is the number of bytes skipped.
 */
package com.ixdaria.afc.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts what is taken from a user's file: the raw size is what was read, the total size also
 * counts skipped bytes.
 */
public class UserInputStream extends FilterInputStream
{
    private long rawReadSize = 0;
    private long totalReadSize = 0;

    public UserInputStream(InputStream in)
    {
        super(in);
    }

    @Override
    public int read() throws IOException
    {
        int b = in.read();
        // -1 at end of stream must not be counted.
        if (b >= 0)
        {
            rawReadSize++;
            totalReadSize++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = in.read(b, off, len);
        // n is -1 at end of stream and 0 when len is 0; neither changes the counts.
        if (n > 0)
        {
            rawReadSize += n;
            totalReadSize += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException
    {
        // skip may move fewer than n bytes, so the total grows by what the wrapped stream reports,
        // not by n.
        long s = in.skip(n);
        if (s > 0)
            totalReadSize += s;
        return s;
    }

    public long getRawReadSize()
    {
        return rawReadSize;
    }

    public long getTotalReadSize()
    {
        return totalReadSize;
    }
}
