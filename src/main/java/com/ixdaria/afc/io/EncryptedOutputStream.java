/*
 * Adds error reporting to EncryptOutputStream: a failed write is reported to the sink, when one is
 * set, and rethrown unchanged.
 */
package com.ixdaria.afc.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The writing end a storage manager hands out: encrypts with the given key (see
 * {@link EncryptOutputStream}; no key = plain data) and reports write errors to a sink when it has one.
 */
public class EncryptedOutputStream extends EncryptOutputStream
{
    /**
     * Non-null only from the sink constructor, which passes no key, so a reporting instance always
     * writes plain data.
     */
    private final CloseableSink sink;

    public EncryptedOutputStream(OutputStream out, String key)
    {
        super(out, key);
        this.sink = null;
    }

    /** Plain data; the size is the caller's write buffer, which the caller's buffer already gives. */
    public EncryptedOutputStream(OutputStream out, int bufferSize)
    {
        super(out, null);
        this.sink = null;
    }

    public EncryptedOutputStream(OutputStream out, CloseableSink sink)
    {
        super(out, null);
        this.sink = sink;
    }

    /**
     * Single-byte writes arrive here too, since the parent's write(int) calls the array write.
     * Failures in close are not reported.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        try
        {
            super.write(b, off, len);
        }
        catch (IOException e)
        {
            if (sink != null)
                sink.fireErrorEvent("[EncryptedOutputStream.write] " + e.getMessage());
            throw e;
        }
    }
}
