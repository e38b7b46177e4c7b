/*
 * Checked exception under DatabaseException and IOException; its constructors only pass the
 * message and optional cause upward.
 */
package com.ixdaria.afc.db.bdb;

/**
 * A block database configuration file that is missing or cannot be read.
 */
public class ConfigException extends DatabaseException
{
  public ConfigException(String message)
  {
    super(message);
  }

  public ConfigException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
