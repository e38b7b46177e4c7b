/*
 * A FileExpt subclass; without arguments the class name becomes the message, so the log still
 * names the error.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The checksum of the uploaded data does not match the file.
 */
public class ChecksumIncorrectExpt extends FileExpt
{
    public ChecksumIncorrectExpt()
    {
        super("ChecksumIncorrectExpt");
    }

    public ChecksumIncorrectExpt(String message)
    {
        super(message);
    }

    public ChecksumIncorrectExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
