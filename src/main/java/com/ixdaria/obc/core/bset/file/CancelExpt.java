/*
 * A FileExpt subclass; built without arguments it uses its own class name as the message.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The task was cancelled while it ran.
 */
public class CancelExpt extends FileExpt
{
    public CancelExpt()
    {
        super("CancelExpt");
    }

    public CancelExpt(String message)
    {
        super(message);
    }

    public CancelExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
