/*
 * Being an IllegalArgumentException it is unchecked, so callers need not declare it.
 */
package com.ixdaria.afc.cloud;

/**
 * A required argument is missing or invalid; the message names the argument.
 */
public class InvalidArgumentException extends IllegalArgumentException
{
    public InvalidArgumentException(String argument)
    {
        super(argument);
    }
}
