/*
 * Unchecked error for a table configuration that cannot be used, carrying a message and,
 * optionally, its cause.
 */
package com.ixdaria.afc.db.bdb;

/**
 * A table whose configuration (key/value classes, files) cannot be used; unchecked, as BackupSetIndex passes it on unwrapped.
 */
public class BdbConfigException extends RuntimeException
{
  public BdbConfigException(String message)
  {
    super(message);
  }

  public BdbConfigException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
