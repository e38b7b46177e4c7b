/*
 * Marks a cloud operation cut short by interruption or cancellation, so callers can tell it apart
 * from other CloudException failures.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * A cloud operation stopped because the job was interrupted or cancelled.
 */
public class CloudInterruptedException extends CloudException
{
    public CloudInterruptedException(String msg)
    {
        super(msg);
    }

    /**
     * Keeps the exception that stopped the operation as the cause.
     */
    public CloudInterruptedException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
