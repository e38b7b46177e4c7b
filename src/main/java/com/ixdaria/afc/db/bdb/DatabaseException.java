/*
 * Root checked exception of the package; it extends IOException, so any IOException handler also
 * catches every subclass declared here.
 */
package com.ixdaria.afc.db.bdb;

import java.io.IOException;

/**
 * Error of the block database: a row that cannot be read or written, a table that cannot be
 * opened, a journal that does not parse.
 */
public class DatabaseException extends IOException
{
  public DatabaseException(String message)
  {
    super(message);
  }

  public DatabaseException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
