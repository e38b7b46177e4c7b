/*
 * Checked exception for a value that cannot be turned into, or read back from, its stored form,
 * with an optional cause.
 */
package com.alrero.backupcmd;

/**
 * A value could not be turned into (or read back from) its stored form.
 */
public class SerializationException extends Exception
{
  public SerializationException(String message)
  {
    super(message);
  }

  public SerializationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
