/*
 * A FileExpt subclass like CancelExpt; its no-argument form also takes the class name as its
 * message text.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The job was cancelled before the task could finish.
 */
public class CancelledExpt extends FileExpt
{
    public CancelledExpt()
    {
        super("CancelledExpt");
    }

    public CancelledExpt(String message)
    {
        super(message);
    }

    public CancelledExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
