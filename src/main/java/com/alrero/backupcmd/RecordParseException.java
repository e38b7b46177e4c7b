/*
 * Checked, so parseRecord callers must handle it; readRecords catches it and skips the line.
 */
package com.alrero.backupcmd;

/**
 * A report record line could not be parsed.
 */
public class RecordParseException extends Exception
{
  public RecordParseException(String message)
  {
    super(message);
  }

  public RecordParseException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
