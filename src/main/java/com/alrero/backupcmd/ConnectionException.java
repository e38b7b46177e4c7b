/*
 * An IOException subtype for failed server or destination connections, so I/O handlers catch it
 * too.
 */
package com.alrero.backupcmd;

/**
 * The connection to the backup server or destination failed.
 */
public class ConnectionException extends java.io.IOException
{
  public ConnectionException(String message)
  {
    super(message);
  }

  public ConnectionException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
