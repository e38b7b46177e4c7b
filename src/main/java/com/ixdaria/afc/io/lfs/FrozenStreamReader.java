/*
 * Opens the original file read-only and the temp file read-write, and reads the original at
 * absolute positions. The temp file stays open for package code that reads or writes it directly,
 * and close releases both files.
 */
package com.ixdaria.afc.io.lfs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a file as it was when it was frozen: unchanged ranges come from the original file, changed
 * ones from the temp file that holds their old bytes.
 */
final class FrozenStreamReader
{
    static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.io.lfs.FrozenStreamReader.debug"));

    private final RandomAccessFile original;
    final RandomAccessFile tempFile;

    FrozenStreamReader(File original, File temp) throws IOException
    {
        this.original = new RandomAccessFile(original, "r");
        this.tempFile = new RandomAccessFile(temp, "rw");
    }

    /** Reads from the original file at the given position. */
    int readAt(long position, byte[] dest, int offset, int length) throws IOException
    {
        // Seek and read must run as one step. Plans sharing this reader would otherwise move the
        // single file pointer between each other's seek and read.
        synchronized (original)
        {
            original.seek(position);
            return original.read(dest, offset, length);
        }
    }

    void close() throws IOException
    {
        try
        {
            original.close();
        }
        finally
        {
            // In finally, so the temp file is closed even when closing the original throws.
            tempFile.close();
        }
    }
}
