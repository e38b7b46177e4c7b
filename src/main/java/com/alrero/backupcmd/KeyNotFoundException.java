/*
 * Is a SettingRuntimeException.ElementNotFoundExpt, so handlers of that type catch it as well.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.cxp.SettingRuntimeException;

/**
 * A sub-key that was asked for is not in the configuration tree.
 */
public class KeyNotFoundException extends SettingRuntimeException.ElementNotFoundExpt
{
  public KeyNotFoundException(String message)
  {
    super(message);
  }
}
