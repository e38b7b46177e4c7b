/*
 * A DatabaseException for an index database that cannot be opened, read or written, with an
 * optional cause.
 */
package com.ixdaria.afc.db.bdb;

/**
 * An index database (bdb) that cannot be opened, read or written.
 */
public class BdbException extends DatabaseException
{
  public BdbException(String message)
  {
    super(message);
  }

  public BdbException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
