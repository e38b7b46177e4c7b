/*
 * Tells the run to pass over the file; the no-argument form sets the class name as its message.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The file is to be skipped by this run.
 */
public class SkipFileExpt extends FileExpt
{
    public SkipFileExpt()
    {
        super("SkipFileExpt");
    }

    public SkipFileExpt(String message)
    {
        super(message);
    }

    public SkipFileExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
