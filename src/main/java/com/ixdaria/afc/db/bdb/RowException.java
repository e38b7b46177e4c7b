/*
 * Signals that a stored row's bytes could not be parsed into its value class, optionally with the
 * underlying cause.
 */
package com.ixdaria.afc.db.bdb;

/**
 * A stored row whose bytes do not parse into its value class.
 */
public class RowException extends DatabaseException
{
  public RowException(String message)
  {
    super(message);
  }

  public RowException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
