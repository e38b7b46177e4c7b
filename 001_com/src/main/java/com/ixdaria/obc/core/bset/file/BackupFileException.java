package com.ixdaria.obc.core.bset.file;

/**
 * A file of the backup could not be written to the destination or the index.
 */
public class BackupFileException extends Exception
{
    public BackupFileException(String message)
    {
        super(message);
    }

    public BackupFileException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
