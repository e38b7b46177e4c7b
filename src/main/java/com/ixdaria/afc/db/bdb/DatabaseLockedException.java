/*
 * Checked DatabaseException subclass, caught by any DatabaseException or IOException handler; its
 * constructors forward a message and optional cause.
 */
package com.ixdaria.afc.db.bdb;

/**
 * A table that another process (or another open of this one) holds.
 */
public class DatabaseLockedException extends DatabaseException
{
  public DatabaseLockedException(String message)
  {
    super(message);
  }

  public DatabaseLockedException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
