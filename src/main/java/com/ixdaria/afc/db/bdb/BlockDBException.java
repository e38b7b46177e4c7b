/*
 * Checked exception under DbException, so also an IOException, carrying a message and an optional
 * cause.
 */
package com.ixdaria.afc.db.bdb;

/**
 * A BlockDB table that cannot be opened, written, committed or deleted.
 */
public class BlockDBException extends DbException
{
  public BlockDBException(String message)
  {
    super(message);
  }

  public BlockDBException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
