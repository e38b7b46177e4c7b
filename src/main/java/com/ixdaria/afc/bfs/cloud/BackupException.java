/*
 * A checked exception with a message, optionally wrapping the failure that caused the backup to
 * fail.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * A backup (or an integrity check of one) failed.
 */
public class BackupException extends Exception
{
    public BackupException(String message)
    {
        super(message);
    }

    public BackupException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
