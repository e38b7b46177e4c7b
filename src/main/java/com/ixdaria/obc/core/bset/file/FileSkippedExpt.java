/*
 * A FileExpt subclass; its no-argument form takes the class name as the message, and the cause
 * form keeps the underlying error.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The file was skipped (not readable, changed while read, filtered).
 */
public class FileSkippedExpt extends FileExpt
{
    public FileSkippedExpt()
    {
        super("FileSkippedExpt");
    }

    public FileSkippedExpt(String message)
    {
        super(message);
    }

    public FileSkippedExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
