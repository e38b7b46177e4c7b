/*
 * The quota, cancel, skip and checksum errors here extend this checked exception; built without
 * arguments it carries "FileExpt" as its message.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * Base of the errors of one file's backup task (skip, retry, quota, cancel); the task decides
 * from its type whether the file is skipped, retried or the job stops.
 */
public class FileExpt extends Exception
{
    public FileExpt()
    {
        super("FileExpt");
    }

    public FileExpt(String message)
    {
        super(message);
    }

    public FileExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
