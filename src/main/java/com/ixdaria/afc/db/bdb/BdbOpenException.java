/*
 * Unchecked error for a table that cannot be opened, carrying a message and, optionally, its
 * cause.
 */
package com.ixdaria.afc.db.bdb;

/**
 * A table that cannot be opened; unchecked, as BackupSetIndex passes it on unwrapped.
 */
public class BdbOpenException extends RuntimeException
{
  public BdbOpenException(String message)
  {
    super(message);
  }

  public BdbOpenException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
