/*
 * Holds data in a temporary file that is made when the object is built. A writer fills the file
 * through the package-private getter, and reads then stream it back from the first byte. Closing
 * ends both the reading and the file, so the data can be read only once.
 */
package com.ixdaria.afc.io;

import com.ixdaria.afc.db.tmp.TemporaryStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data cached in a file of a {@link TemporaryStore}: a {@link CachedStreamWriter} fills it, then
 * it is read back from the start. close() removes the file.
 */
public class CachedInputStream extends InputStream
{
    private final File file;
    private InputStream in;

    /** Fails with an unchecked {@link java.io.UncheckedIOException} when the store cannot make the file. */
    public CachedInputStream(TemporaryStore store)
    {
        try
        {
            this.file = store.createFile("cache");
        }
        catch (IOException e)
        {
            throw new java.io.UncheckedIOException(e);
        }
    }

    File getFile()
    {
        return file;
    }

    /**
     * Opened on the first read, so a stream that is never read never opens the file. The writer
     * must have flushed or closed first, because bytes still in its buffer are not yet in the
     * file.
     */
    private InputStream in() throws IOException
    {
        if (in == null)
            in = new BufferedInputStream(new FileInputStream(file), 65536);
        return in;
    }

    public int read() throws IOException
    {
        return in().read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return in().read(b, off, len);
    }

    public void close() throws IOException
    {
        // The delete sits in finally, so the file goes even when closing the reader fails or
        // nothing was ever read.
        try
        {
            if (in != null)
                in.close();
        }
        finally
        {
            file.delete();
        }
    }
}
