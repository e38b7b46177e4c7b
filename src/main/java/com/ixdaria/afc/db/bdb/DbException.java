/*
 * Checked DatabaseException subclass that BlockDBException extends; both constructors forward only
 * a message and optional cause to IOException.
 */
package com.ixdaria.afc.db.bdb;

/**
 * An index database table that cannot be opened, written or deleted (the name the file index
 * caches use; BlockDBException is one).
 */
public class DbException extends DatabaseException
{
  public DbException(String message)
  {
    super(message);
  }

  public DbException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
