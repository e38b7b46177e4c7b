/*
 * Checked DatabaseException subclass, so IOException handlers also catch it; its constructors
 * forward a message and optional cause.
 */
package com.ixdaria.afc.db.bdb;

/**
 * A table whose files do not read back as written.
 */
public class DatabaseCorruptedException extends DatabaseException
{
  public DatabaseCorruptedException(String message)
  {
    super(message);
  }

  public DatabaseCorruptedException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
