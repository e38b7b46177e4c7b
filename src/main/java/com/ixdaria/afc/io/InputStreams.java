/*
 * Opens a local file and stacks optional layers on it: a size check before opening, a byte limit,
 * and deletion of the file on close.
 */
package com.ixdaria.afc.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Opens local files for reading with options ({@link FileStreams}). */
public class InputStreams extends FileStreams
{
    /** Plain sequential reading. */
    public static final int DEFAULT_MODE = 0;

    /**
     * Opens the file, buffered or not. With checkLength set, a file whose size is not
     * expectedLength fails at once; with limit set, no more than expectedLength bytes are read;
     * with deleteOnClose set, the file is removed when the stream is closed.
     */
    public static InputStream open(String path, boolean buffered, long expectedLength, boolean checkLength, boolean limit,
        boolean deleteOnClose, int mode) throws IOException
    {
        final File f = new File(path);
        // A negative expectedLength turns off both the check and the limit. File.length returns 0
        // for a missing file, so a missing file with expectedLength 5 fails here with the size
        // message rather than at open.
        if (checkLength && expectedLength >= 0 && f.length() != expectedLength)
            throw new IOException("[InputStreams.open] '" + path + "' has " + f.length() + " bytes, expected " + expectedLength);
        InputStream in = openInput(f, buffered);
        if (limit && expectedLength >= 0)
            in = new LimitedInputStream(in, expectedLength);
        if (!deleteOnClose)
            return in;
        // The delete wrapper is outermost, so it closes the file and any limit before deleting,
        // and still deletes when that close throws.
        return new java.io.FilterInputStream(in)
        {
            @Override
            public void close() throws IOException
            {
                try
                {
                    super.close();
                }
                finally
                {
                    f.delete();
                }
            }
        };
    }

    /** Reads no more than a given number of bytes of a stream. */
    public static final class LimitedInputStream extends java.io.FilterInputStream
    {
        /**
         * Bytes still allowed: a limit of 100 over a 150-byte file gives 100 bytes and then -1.
         */
        private long left;

        public LimitedInputStream(InputStream in, long limit)
        {
            super(in);
            left = limit;
        }

        @Override
        public int read() throws IOException
        {
            if (left <= 0)
                return -1;
            int b = in.read();
            if (b >= 0)
                left--;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            if (left <= 0)
                return -1;
            // The request is cut to what is left, so the cast to int cannot overflow. A
            // zero-length request is passed on while bytes remain.
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n > 0)
                left -= n;
            return n;
        }
    }
}
