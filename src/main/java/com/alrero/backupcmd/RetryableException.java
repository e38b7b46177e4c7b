/*
 * Unchecked, so it can travel through methods without throws clauses to the code that decides to
 * retry.
 */
package com.alrero.backupcmd;

/**
 * A failure that may pass when the same step is tried again a little later.
 */
public class RetryableException extends RuntimeException
{
  public RetryableException(String message)
  {
    super(message);
  }

  public RetryableException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
