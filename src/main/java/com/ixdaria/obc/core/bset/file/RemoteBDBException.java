/*
 * An IndexException for the remote index; it has no no-argument form, so every throw must supply a
 * message.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The remote index (RemoteBDB) cannot be started, loaded or rebuilt.
 */
public class RemoteBDBException extends IndexException
{
    public RemoteBDBException(String message)
    {
        super(message);
    }

    public RemoteBDBException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
