package com.ixdaria.obc.core.bset.file;

/**
 * The file could not be backed up.
 */
public class FileBackupExpt extends FileExpt
{
    public FileBackupExpt()
    {
        super("FileBackupExpt");
    }

    public FileBackupExpt(String message)
    {
        super(message);
    }

    public FileBackupExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
