/*
 * Unchecked base for value errors; Key throws its ValueAccessException subclass for missing or
 * unparsable values.
 */
package com.ixdaria.afc.cxp;

/** A value of a key cannot be used as asked. */
public class KeyValueException extends RuntimeException
{
    public KeyValueException(String message)
    {
        super(message);
    }

    public KeyValueException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
