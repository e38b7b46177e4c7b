/*
 * Checked exception for a licence that cannot be read or validated, optionally carrying the cause.
 */
package com.alrero.backupcmd;

/**
 * The licence could not be read or validated.
 */
public class LicenseException extends Exception
{
  public LicenseException(String message)
  {
    super(message);
  }

  public LicenseException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
