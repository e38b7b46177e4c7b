package com.alrero.backupcmd;

/**
 * A scheduled job (routine job, licence check) could not be set up or run.
 */
public class ScheduleException extends Exception
{
  public ScheduleException(String message)
  {
    super(message);
  }

  public ScheduleException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
