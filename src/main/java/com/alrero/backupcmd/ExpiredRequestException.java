/*
 * Checked, so a caller that reads shop replies must handle the expired case; the cause form keeps
 * the underlying failure.
 */
package com.alrero.backupcmd;

/**
 * A shop reply answers a request that is older than its time limit.
 */
public class ExpiredRequestException extends Exception
{
  public ExpiredRequestException(String message)
  {
    super(message);
  }

  public ExpiredRequestException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
