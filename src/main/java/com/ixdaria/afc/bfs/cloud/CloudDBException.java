/*
 * Checked like every CloudException; use the second constructor to keep the underlying cause.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * The local index database of a cloud destination cannot be opened, read or changed.
 */
public class CloudDBException extends CloudException
{
    public CloudDBException(String msg)
    {
        super(msg);
    }

    public CloudDBException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
