/*
 * Signals a full destination as a FileExpt; the no-argument form uses the class name as its
 * message.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The destination has no space left.
 */
public class QuotaFullExpt extends FileExpt
{
    public QuotaFullExpt()
    {
        super("QuotaFullExpt");
    }

    public QuotaFullExpt(String message)
    {
        super(message);
    }

    public QuotaFullExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
