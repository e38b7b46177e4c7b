/*
 * Checked error type of the backup file system. Because it is an IOException, it passes through IO
 * method signatures.
 */
package com.ixdaria.afc.bfs;

import java.io.IOException;

/**
 * Base of the errors of a backup file system: its index, its files and the storage behind it.
 */
public class BackupFileSystemException extends IOException
{
    public BackupFileSystemException(String message)
    {
        super(message);
    }

    public BackupFileSystemException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
