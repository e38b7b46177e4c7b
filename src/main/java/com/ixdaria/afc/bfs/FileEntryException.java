/*
 * Checked exception that carries a message only, with no cause.
 */
package com.ixdaria.afc.bfs;

/**
 * A backup file entry string that does not parse.
 */
public class FileEntryException extends Exception
{
    public FileEntryException(String message)
    {
        super(message);
    }
}
