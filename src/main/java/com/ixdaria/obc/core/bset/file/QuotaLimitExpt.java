/*
 * Signals that an upload would pass the destination's quota limit; without a message, the class
 * name is used instead.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The upload would go over the destination's quota limit.
 */
public class QuotaLimitExpt extends FileExpt
{
    public QuotaLimitExpt()
    {
        super("QuotaLimitExpt");
    }

    public QuotaLimitExpt(String message)
    {
        super(message);
    }

    public QuotaLimitExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
