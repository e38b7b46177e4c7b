/*
 * Unchecked, so code that removes files can raise it without declaring it; the cause form keeps
 * the underlying error.
 */
package com.alrero.backupcmd;

/**
 * A file or folder could not be removed.
 */
public class FileRemoveException extends RuntimeException
{
  public FileRemoveException(String message)
  {
    super(message);
  }

  public FileRemoveException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
