package com.ixdaria.afc.io;

/** The in-memory pipe between a download thread and the reader: a {@link PipedStream}. */
public class FileAttributeCache extends PipedStream
{
    public FileAttributeCache(boolean bounded)
    {
        super(bounded);
    }

    /** Makes the reader fail with this error (wrapped in an IOException when it is none). */
    public void setError(Exception e)
    {
        setException(e instanceof java.io.IOException ? (java.io.IOException) e : new java.io.IOException(e.getMessage(), e));
    }
}
