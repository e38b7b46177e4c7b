package com.alrero.backupcmd;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
BrafInputStream class
- Enable one access a random access file in input stream manner
*/

public class BrafInputStream
    extends FilterInputStream
{
    /**
     * Each stream keeps its own position into source. The wrapped InputStream is not used for
     * reading.
     */
    private BackupRandomAccessFile source;
    protected long position = 0;

    /** construct a BrafInputStream
     *
     * @param source The random access file
     * @param is InputStream to construct from
     */

    public BrafInputStream(BackupRandomAccessFile source, InputStream is)
    {
        super(is);
        this.source = source;
        // Marks the source as having an open stream until close clears the flag.
        this.source.streamOpen = true;
        this.position = 0;
    }

    /**
     * contruct with a BackupRandomAccessFile
     *
     * @param source
     */

    public BrafInputStream(BackupRandomAccessFile source)
    {
        this(source, null);
    }

    /**
     * Read multiple bytes
     * @param b       The buffer to save the result
     * @param offset  Offset of the buffer
     * @param length  Number of bytes to read
     * @return Actual number of byte read
     * @throws IOException
     */

    public int read(byte[] b, int offset, int length)
        throws IOException
    {
        int result = source.readAt(position, b, offset, length);
        // Position advances by the count returned, so the next read continues where this one
        // stopped.
        position += result;
        return result;
    }


    /**
     * available, mark, reset and skip throw unchecked exceptions rather than use the wrapped
     * stream, whose position is not the one tracked here.
     */
    public int available()
    {
        throw new RuntimeException("BrafInputStream does not support available()");
    }

    /**
     * close the stream
     */

    public void close()
    {
        // Only clears the flag. The source file and the wrapped stream stay open.
        this.source.streamOpen = false;
    }

    public void mark(int i)
    {
        throw new RuntimeException("BrafInputStream does not support mark(int)");
    }

    public boolean markSupported()
    {
        return false;
    }

    public int read()
        throws IOException
    {
        byte[] b = new byte[1];
        if (read(b, 0, 1) == -1)
        {
            return -1;
        }
        return b[0] & 0xff;
    }

    public int read(byte[] b)
        throws IOException
    {
        return read(b, 0, b.length);
    }

    public void reset()
    {
        throw new RuntimeException("BrafInputStream does not support reset()");
    }

    public long skip(long l)
    {
        throw new RuntimeException("BrafInputStream does not support skip()");
    }
}
