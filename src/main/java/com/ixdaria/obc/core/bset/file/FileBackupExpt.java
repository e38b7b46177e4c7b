/*
 * A FileExpt for a file that failed. Its static helper gives callers the same text as
 * ExceptionUtil.getMessage, so an error without a message is logged by its class name.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The file could not be backed up.
 */
public class FileBackupExpt extends FileExpt
{
    /** The text a failed upload logs for the error: its message, or its class name when it has none. */
    public static String getMessageText(Throwable t)
    {
        return ExceptionUtil.getMessage(t);
    }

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
