/*
 * Narrower BackupFileSystemException for failed lookups, with or without a cause.
 */
package com.ixdaria.afc.bfs;

/**
 * A backup file system lookup (find, list) failed.
 */
public class BfsException extends BackupFileSystemException
{
    public BfsException(String message)
    {
        super(message);
    }

    public BfsException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
