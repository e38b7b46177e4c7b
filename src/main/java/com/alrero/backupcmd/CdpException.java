/*
 * Checked exception with a message and an optional cause; CloudBackupExpt extends it.
 */
package com.alrero.backupcmd;

/**
 * Continuous data protection could not run a backup set.
 */
public class CdpException extends Exception
{
  public CdpException(String message)
  {
    super(message);
  }

  public CdpException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
