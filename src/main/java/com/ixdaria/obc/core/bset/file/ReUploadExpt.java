/*
 * A FileBackupExpt, not a FileExpt, asking for another upload; the no-argument form puts the class
 * name in the message.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The file (or a block of it) has to be uploaded again.
 */
public class ReUploadExpt extends FileBackupExpt
{
    public ReUploadExpt()
    {
        super("ReUploadExpt");
    }

    public ReUploadExpt(String message)
    {
        super(message);
    }

    public ReUploadExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
