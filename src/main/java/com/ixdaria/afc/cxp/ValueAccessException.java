/*
 * Thrown by Key's getters, through valueNotFound and invalidValue, when a value is missing or
 * cannot be parsed.
 */
package com.ixdaria.afc.cxp;

/** A value of a key is missing, or cannot be read as the type asked for. */
public class ValueAccessException extends KeyValueException
{
    public ValueAccessException(String message)
    {
        super(message);
    }

    public ValueAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
