/*
 * Extends Exception directly, so catch blocks for FileExpt miss it; both constructors need a
 * message.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The shadow copy (snapshot) of the source could not be made or used.
 */
public class ShadowExpt extends Exception
{
    public ShadowExpt(String message)
    {
        super(message);
    }

    public ShadowExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
