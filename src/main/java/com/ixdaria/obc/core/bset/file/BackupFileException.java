/*
 * A checked exception for a file that could not be written. It also has a static helper that turns
 * any throwable into a log message through ExceptionUtil.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * A file of the backup could not be written to the destination or the index.
 */
public class BackupFileException extends Exception
{
    /** The message a failed step of a job logs for the error: its message, or its class name. */
    public static String getErrorMessage(Throwable t)
    {
        // Delegates wholly to ExceptionUtil.getMessage.
        return ExceptionUtil.getMessage(t);
    }

    public BackupFileException(String message)
    {
        super(message);
    }

    public BackupFileException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
