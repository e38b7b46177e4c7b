/*
 * A checked exception that carries only a message describing the mismatch.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * The backup data of a set on a destination does not match its index.
 */
public class BackupDataException extends Exception
{
    public BackupDataException(String message)
    {
        super(message);
    }
}
