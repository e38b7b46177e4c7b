/*
 * A checked exception outside the FileExpt family that carries a message and, optionally, the
 * cause that made the set unreadable.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The backup set (its remote jobs, its index) could not be read.
 */
public class BackupSetException extends Exception
{
    public BackupSetException(String message)
    {
        super(message);
    }

    public BackupSetException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
