package com.alrero.backupcmd;

import com.ixdaria.afc.cxp.SettingException;

/**
 * A setting of the configuration tree could not be read into its key.
 */
public class ConfigException extends SettingException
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
