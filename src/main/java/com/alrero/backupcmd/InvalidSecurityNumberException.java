/*
 * Checked, so the handling of shop replies must deal with it; the cause form keeps the underlying
 * error.
 */
package com.alrero.backupcmd;

/**
 * A shop reply does not carry the security number of its request.
 */
public class InvalidSecurityNumberException extends Exception
{
  public InvalidSecurityNumberException(String message)
  {
    super(message);
  }

  public InvalidSecurityNumberException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
