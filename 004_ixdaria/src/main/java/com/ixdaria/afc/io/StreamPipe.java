package com.ixdaria.afc.io;

/** The in-memory pipe between a producer and an upload: a {@link PipedStream}. */
public class StreamPipe extends PipedStream
{
    public StreamPipe()
    {
        super(true);
    }

    public StreamPipe(boolean bounded)
    {
        super(bounded);
    }
}
