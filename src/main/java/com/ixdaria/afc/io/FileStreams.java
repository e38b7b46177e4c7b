/*
 * Static helpers that open local files. Reads can add a 64 KB buffer. Every write overload ends in
 * the full openOutput, which creates missing folders and turns out-of-space failures into
 * DiskFullException. It also forces data to disk at intervals and sets the file time on close. The
 * constructor is protected so the thin subclasses can extend the class.
 */
package com.ixdaria.afc.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Opens local files for reading and writing. */
public class FileStreams
{
    protected FileStreams()
    {
    }

    public static InputStream openInput(String path, boolean buffered) throws IOException
    {
        return openInput(new File(path), buffered);
    }

    public static InputStream openInput(File f, boolean buffered) throws IOException
    {
        InputStream in = new FileInputStream(f);
        return buffered ? new BufferedInputStream(in, 65536) : in;
    }

    public static InputStream openInput(String path) throws IOException
    {
        return openInput(new File(path), true);
    }

    public static OutputStream openOutput(String path) throws IOException
    {
        return openOutput(path, 0, false, 65536, 0L);
    }

    public static OutputStream openOutput(File f, boolean append) throws IOException
    {
        return openOutput(f.getPath(), 0, append, 65536, 0L);
    }

    /**
     * Opens a file for writing (making its folder): the data is forced to disk every syncSize bytes
     * (0 = only on close), buffered by bufferSize bytes, and the file gets the time mtime on close
     * (0 = keep the write time). A write that fails for lack of space throws {@link DiskFullException}.
     */
    public static OutputStream openOutput(String path, int syncSize, boolean append, int bufferSize, long mtime)
        throws IOException
    {
        final File f = new File(path);
        File parent = f.getAbsoluteFile().getParentFile();
        // A failed mkdirs alone is not fatal: unless the disk is full, the open below is still
        // tried and reports the real error.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && DiskFullException.isDiskFull(parent))
            throw new DiskFullException("No space to create " + parent);
        final FileOutputStream fos;
        try
        {
            fos = new FileOutputStream(f, append);
        }
        catch (FileNotFoundException e)
        {
            // The constructor throws FileNotFoundException for every failure to open, so the disk
            // is checked to tell a full disk from other causes.
            if (DiskFullException.isDiskFull(f))
                throw new DiskFullException("No space to create " + f, e);
            throw e;
        }
        // Sits between the buffer and the file, so it counts bytes as the buffer flushes them.
        // With a 64 KB buffer and syncSize 1 MB, sync runs after the 16th full flush of 65536
        // bytes.
        OutputStream counted = new FilterOutputStream(fos)
        {
            private long unsynced = 0;

            @Override
            public void write(int b) throws IOException
            {
                // Both write methods are overridden, so every byte goes through the disk-full
                // check and the count.
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException
            {
                try
                {
                    fos.write(b, off, len);
                }
                catch (IOException e)
                {
                    if (DiskFullException.isDiskFull(f))
                        throw new DiskFullException("No space to write " + f, e);
                    throw e;
                }
                unsynced += len;
                if (syncSize > 0 && unsynced >= syncSize)
                {
                    fos.getFD().sync();
                    unsynced = 0;
                }
            }

            @Override
            public void close() throws IOException
            {
                try
                {
                    fos.close();
                }
                finally
                {
                    // The time is set after the file is closed, so no later write changes it, and
                    // finally applies it even when close fails.
                    if (mtime > 0)
                        f.setLastModified(mtime);
                }
            }
        };
        // A bufferSize of 0 or less returns the counting stream itself, unbuffered.
        return bufferSize > 0 ? new BufferedOutputStream(counted, bufferSize) : counted;
    }

    /** Output to the file at path, appending when append is set. */
    public static OutputStream openOutputStream(String path, boolean append) throws IOException
    {
        return openOutput(new File(path), append);
    }

    /** The raw stream of a Windows encrypted (EFS) file: Windows only, unavailable on this platform. */
    public static OutputStream openEfsStream(String path) throws IOException
    {
        throw new IOException("[FileStreams.openEfsStream] Encrypted (EFS) files can only be restored on Windows: " + path);
    }
}
