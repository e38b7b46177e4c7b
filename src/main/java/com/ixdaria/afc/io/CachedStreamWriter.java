/*
 * Fills the cache file of a CachedInputStream with text. The file is opened for appending, so it
 * is added to rather than truncated, and closing this writer leaves the file for the reader.
 */
package com.ixdaria.afc.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Writes text (UTF-8) into the file of a {@link CachedInputStream}. */
public class CachedStreamWriter extends Writer
{
    private final CachedInputStream cache;
    private Writer out;

    public CachedStreamWriter(CachedInputStream cache)
    {
        this.cache = cache;
    }

    /** The file is opened on the first write. */
    private Writer out() throws IOException
    {
        if (out == null)
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cache.getFile(), true), StandardCharsets.UTF_8));
        return out;
    }

    public void write(char[] buf, int off, int len) throws IOException
    {
        out().write(buf, off, len);
    }

    /**
     * Before the first write nothing is open, so flush and close do nothing and the file stays
     * empty.
     */
    public void flush() throws IOException
    {
        if (out != null)
            out.flush();
    }

    public void close() throws IOException
    {
        if (out != null)
            out.close();
    }
}
