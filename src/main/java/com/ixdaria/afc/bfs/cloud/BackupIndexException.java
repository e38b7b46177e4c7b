/*
 * Unchecked, so callers of index reads may let it propagate without declaring it.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * A backup set index that cannot be read or written (unchecked: index reads declare no failure).
 */
public class BackupIndexException extends RuntimeException
{
    public BackupIndexException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
