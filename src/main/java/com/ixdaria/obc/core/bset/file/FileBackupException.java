/*
 * A checked exception with a message and an optional cause; it is not a FileExpt.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * A file backup step (delta generation, upload) failed.
 */
public class FileBackupException extends Exception
{
    public FileBackupException(String message)
    {
        super(message);
    }

    public FileBackupException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
