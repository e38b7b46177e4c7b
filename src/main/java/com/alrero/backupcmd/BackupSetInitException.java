/*
 * Signals that a backup set type's handler could not be set up, with or without an underlying
 * cause.
 */
package com.alrero.backupcmd;

/**
 * The handler of a backup set type could not be set up.
 */
public class BackupSetInitException extends CloudBackupExpt
{
  public BackupSetInitException(String message)
  {
    super(message);
  }

  public BackupSetInitException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
