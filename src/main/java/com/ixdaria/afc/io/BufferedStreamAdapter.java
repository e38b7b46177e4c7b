/*
 * Wraps a stream for reading: decryption comes from the parent class, and this class only adds the
 * error report. A read failure goes to the sink as an error event, when there is a sink, and is
 * then rethrown unchanged so the caller still sees it.
 */
package com.ixdaria.afc.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * The reading end a storage manager hands out: decrypts with the given key (see
 * {@link DecryptInputStream}; no key = plain data) and reports read errors to a sink when it has one.
 */
public class BufferedStreamAdapter extends DecryptInputStream
{
    /**
     * Set only by the sink constructor, and that constructor passes no key, so one instance never
     * both reports and decrypts.
     */
    private final CloseableSink sink;

    public BufferedStreamAdapter(InputStream in, String key)
    {
        super(in, key);
        this.sink = null;
    }

    /** Plain data; the size is the caller's read-ahead, which the caller's buffer already gives. */
    public BufferedStreamAdapter(InputStream in, int bufferSize)
    {
        super(in, null);
        this.sink = null;
    }

    public BufferedStreamAdapter(InputStream in, CloseableSink sink)
    {
        super(in, null);
        this.sink = sink;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        try
        {
            return super.read(b, off, len);
        }
        catch (IOException e)
        {
            if (sink != null)
                sink.fireErrorEvent("[BufferedStreamAdapter.read] " + e.getMessage());
            throw e;
        }
    }
}
