/*
 * Checked exception thrown when a shadow copy or image snapshot of the sources cannot be made.
 */
package com.alrero.backupcmd;

/** A snapshot of the sources (shadow copy or image) could not be made. */
public class SnapshotException extends Exception
{
    public SnapshotException(String message)
    {
        super(message);
    }
}
