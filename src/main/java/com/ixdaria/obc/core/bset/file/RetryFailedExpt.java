/*
 * Reports that the retries of a task ran out; built without a message, it carries the class name.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * Every retry of the task failed.
 */
public class RetryFailedExpt extends FileExpt
{
    public RetryFailedExpt()
    {
        super("RetryFailedExpt");
    }

    public RetryFailedExpt(String message)
    {
        super(message);
    }

    public RetryFailedExpt(String message, Throwable cause)
    {
        super(message, cause);
    }
}
