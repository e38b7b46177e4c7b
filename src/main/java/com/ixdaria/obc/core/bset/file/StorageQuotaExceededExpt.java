/*
 * Reports an exceeded storage quota as a FileExpt, a type distinct from StorageQuotaExpt; a bare
 * construction uses the class name as message.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The storage quota is exceeded.
 */
public class StorageQuotaExceededExpt extends FileExpt
{
    public StorageQuotaExceededExpt()
    {
        super("StorageQuotaExceededExpt");
    }

    public StorageQuotaExceededExpt(String message)
    {
        super(message);
    }

    public StorageQuotaExceededExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
