/*
 * Checked exception for the settings tree, built with no detail, a message, or a message and a
 * cause.
 */
package com.ixdaria.afc.cxp;

/** An error of the settings tree (reading, writing or converting settings). */
public class CxpException extends Exception
{
    public CxpException()
    {
    }

    public CxpException(String message)
    {
        super(message);
    }

    public CxpException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
