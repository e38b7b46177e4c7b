/*
 * Extends IOException, so a caller catching IOException also catches index errors and subclasses
 * such as IndexAccessException.
 */
package com.ixdaria.obc.core.bset.file;

import java.io.IOException;

/**
 * The backup index of a backup set cannot be downloaded, opened or corrected.
 */
public class IndexException extends IOException
{
    public IndexException(String message)
    {
        super(message);
    }

    public IndexException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
