/*
 * A narrower kind of index failure that callers can catch on its own.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * A backup set index that cannot be opened.
 */
public class BackupIndexOpenException extends BackupIndexException
{
    public BackupIndexOpenException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
