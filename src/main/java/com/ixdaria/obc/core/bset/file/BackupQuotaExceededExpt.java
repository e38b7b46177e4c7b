/*
 * A FileExpt for a quota stop; built without arguments it carries its class name as the message,
 * so the log still names the error.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The backup set's quota is exceeded.
 */
public class BackupQuotaExceededExpt extends FileExpt
{
    public BackupQuotaExceededExpt()
    {
        super("BackupQuotaExceededExpt");
    }

    public BackupQuotaExceededExpt(String message)
    {
        super(message);
    }

    public BackupQuotaExceededExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
