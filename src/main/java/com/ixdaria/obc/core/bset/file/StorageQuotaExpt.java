/*
 * Reports that the storage quota refuses the upload; callers that give no message get the class
 * name as message.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The storage quota does not allow the upload.
 */
public class StorageQuotaExpt extends FileExpt
{
    public StorageQuotaExpt()
    {
        super("StorageQuotaExpt");
    }

    public StorageQuotaExpt(String message)
    {
        super(message);
    }

    public StorageQuotaExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
