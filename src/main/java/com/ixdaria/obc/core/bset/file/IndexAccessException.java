/*
 * An IndexException, and so also an IOException; it requires a message and may carry a cause.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * The rows of a loaded index cannot be read.
 */
public class IndexAccessException extends IndexException
{
    public IndexAccessException(String message)
    {
        super(message);
    }

    public IndexAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
