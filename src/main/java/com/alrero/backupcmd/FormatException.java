/*
 * Checked, so readers of stored data must handle it; the cause form keeps the error beneath.
 */
package com.alrero.backupcmd;

/**
 * Stored data is not in the expected format.
 */
public class FormatException extends Exception
{
  public FormatException(String message)
  {
    super(message);
  }

  public FormatException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
