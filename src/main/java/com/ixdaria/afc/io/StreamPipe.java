/*
 * Sets up a PipedStream so that close waits for the reading side; the no-argument form asks for a
 * bounded pipe.
 */
package com.ixdaria.afc.io;

/** The in-memory pipe between a producer and an upload: a {@link PipedStream} whose close() waits for the upload. */
public class StreamPipe extends PipedStream
{
    public StreamPipe()
    {
        this(true);
    }

    public StreamPipe(boolean bounded)
    {
        super(bounded);
        setWaitForReader(true);
    }
}
