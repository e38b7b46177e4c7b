/*
 * Exception for configuration values that are absent or cannot be read as the requested type, with
 * or without a cause.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.cxp.ValueAccessException;

/**
 * A value of the configuration tree is missing or cannot be read as the type asked for.
 */
public class ConfigException extends ValueAccessException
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
