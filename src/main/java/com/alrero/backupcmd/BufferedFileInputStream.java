/*
 * Buffers a file through an inner stream that creates the FileInputStream only on the first read
 * or skip, so constructing one opens no file handle.
 */
package com.alrero.backupcmd;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered stream of a file that is opened on the first read (so creating it never fails; a
 * missing file shows up as FileNotFoundException when reading).
 */
public final class BufferedFileInputStream extends BufferedInputStream
{
    private final File file;

    public BufferedFileInputStream(File file, int size)
    {
        super(new Lazy(file), size);
        this.file = file;
    }

    public final File getFile()
    {
        return file;
    }

    /**
     * Opens the file in in() on the first read or skip, and forwards every later call to that
     * stream.
     */
    private static final class Lazy extends InputStream
    {
        private final File file;
        private InputStream in;

        Lazy(File file) { this.file = file; }

        private InputStream in() throws IOException
        {
            if (in == null) in = new FileInputStream(file);
            return in;
        }

        public int read() throws IOException { return in().read(); }

        public int read(byte[] b, int off, int len) throws IOException { return in().read(b, off, len); }

        public long skip(long n) throws IOException { return in().skip(n); }

        /**
         * Reports 0 before the file is opened, instead of opening it.
         */
        public int available() throws IOException { return in == null ? 0 : in.available(); }

        /**
         * Closing before any read opens nothing, so close does not fail on a missing file.
         */
        public void close() throws IOException { if (in != null) in.close(); }
    }
}
