/*
 * An IOException, so any read path that handles I/O failures also catches it. It adds both sizes
 * so a handler can report how far the file differed, e.g. 4096 bytes expected and 1024 read.
 */
package com.alrero.backupcmd;

import java.io.IOException;

/** The data read from a file was not the size expected of it (the file changed while it was read). */
public class FileSizeMismatchException extends IOException
{
    private final long expectedSize;
    private final long actualSize;

    public FileSizeMismatchException(String message, long expectedSize, long actualSize)
    {
        super(message);
        this.expectedSize = expectedSize;
        this.actualSize = actualSize;
    }

    public final long getExpectedSize() { return expectedSize; }

    public final long getActualSize() { return actualSize; }
}
