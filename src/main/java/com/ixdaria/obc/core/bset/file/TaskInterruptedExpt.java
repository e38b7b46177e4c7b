/*
 * Signals an interrupted task, a case kept apart from cancellation by its own type; the bare form
 * names the class.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The task was interrupted.
 */
public class TaskInterruptedExpt extends FileExpt
{
    public TaskInterruptedExpt()
    {
        super("TaskInterruptedExpt");
    }

    public TaskInterruptedExpt(String message)
    {
        super(message);
    }

    public TaskInterruptedExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
