package com.alrero.backupcmd;

/**
 * Told about each file a file stream (BaseFileStream) writes out.
 */
public interface StreamListener
{
    /** A file of the stream was written (its path and size). */
    void fileWritten(String path, long size);
}
