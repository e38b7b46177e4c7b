/*
 * Signals an upload refused for quota; the no-argument form uses the text "AccountQuotaExpt" as
 * its message.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The account's quota does not allow the upload.
 */
public class AccountQuotaExpt extends FileExpt
{
    public AccountQuotaExpt()
    {
        super("AccountQuotaExpt");
    }

    public AccountQuotaExpt(String message)
    {
        super(message);
    }

    public AccountQuotaExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
