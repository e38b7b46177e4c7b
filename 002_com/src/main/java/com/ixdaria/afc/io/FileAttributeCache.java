package com.ixdaria.afc.io;

/** The in-memory pipe between a download thread and the reader: a {@link PipedStream}. */
public class FileAttributeCache extends PipedStream
{
    public FileAttributeCache(boolean bounded)
    {
        super(bounded);
    }
}
