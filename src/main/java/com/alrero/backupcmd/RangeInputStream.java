/*
 * Exposes a fixed byte window of a file as a read-only InputStream. The constructor opens the file
 * and seeks to the start offset, and every read is capped by a remaining-byte counter. The
 * single-byte and whole-array reads both go through the three-argument read, so the counter is
 * only updated in one place.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public final class RangeInputStream
    extends InputStream
{
    private RandomAccessFile file;
    /**
     * Bytes still allowed before the stream reports end of data; each successful read lowers it.
     */
    private long remaining;

    public RangeInputStream(File pFile, long pOffset, long pLength)
        throws IOException
    {
        remaining = pLength;
        file = new RandomAccessFile(pFile, "r");
        file.seek(pOffset);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#read()
     */
    public final int read()
        throws IOException
    {
        byte[] buffer = new byte[1];
        if (read(buffer, 0, 1) == -1)
        {
            return -1;
        }
        return (buffer[0] & 0xff);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#read(byte[])
     */
    public final int read(byte[] pData)
        throws IOException
    {
        return read(pData, 0, pData.length);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public final int read(byte[] pData, int pOffset, int pLength)
        throws IOException
    {
        // Capping at remaining stops reads at the window's end: with 10 bytes remaining, a request
        // for 4096 reads at most 10. Once remaining is zero, the method returns -1.
        int length = (int)Math.min(remaining, pLength);
        if (length == 0)
        {
            return -1;
        }
        int http_content_size = file.read(pData, pOffset, length);
        // The file can end before the window does; -1 is then passed on and remaining is left
        // unchanged.
        if (http_content_size == -1)
        {
            return -1;
        }
        remaining -= http_content_size;
        return http_content_size;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#close()
     */
    public final void close()
        throws IOException
    {
        file.close();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#reset()
     */
    public final void reset()
        throws IOException
    {
        throw new IOException("[RangeInputStream.reset()] reset() not supported");
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.InputStream#markSupported()
     */
    public final boolean markSupported()
    {
        return false;
    }
}
