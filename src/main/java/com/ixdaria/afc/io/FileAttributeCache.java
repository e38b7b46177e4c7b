/*
 * A pipe whose close waits for the reader. Because of that setting, setError also stops the
 * writer: its next write throws the error.
 */
package com.ixdaria.afc.io;

/**
 * The in-memory pipe between the caller and a transfer thread: a {@link PipedStream} whose close()
 * waits until the reading end was closed (see {@link PipedStream#setWaitForReader(boolean)}).
 */
public class FileAttributeCache extends PipedStream
{
    public FileAttributeCache(boolean bounded)
    {
        super(bounded);
        setWaitForReader(true);
    }

    /** Makes the reader fail with this error (wrapped in an IOException when it is none). */
    public void setError(Exception e)
    {
        // An IllegalStateException with message m becomes an IOException with message m and that
        // exception as its cause.
        setException(e instanceof java.io.IOException ? (java.io.IOException) e : new java.io.IOException(e.getMessage(), e));
    }
}
