/*
 * Signals a cancelled task as a FileExpt, separate from TaskInterruptedExpt; without arguments the
 * message is the class name.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The task was cancelled.
 */
public class TaskCancelledExpt extends FileExpt
{
    public TaskCancelledExpt()
    {
        super("TaskCancelledExpt");
    }

    public TaskCancelledExpt(String message)
    {
        super(message);
    }

    public TaskCancelledExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
