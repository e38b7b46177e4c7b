/*
 * Unchecked, so it unwinds a running step without being declared.
 */
package com.alrero.backupcmd;

/** The job was cancelled while a step of it ran. */
public class JobCancelException extends RuntimeException
{
    public JobCancelException(String message)
    {
        super(message);
    }
}
