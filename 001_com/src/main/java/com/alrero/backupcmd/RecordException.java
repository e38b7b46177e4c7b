package com.alrero.backupcmd;

/**
 * A report record could not be read or written.
 */
public class RecordException extends Exception
{
  public RecordException(String message)
  {
    super(message);
  }

  public RecordException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
