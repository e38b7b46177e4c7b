/*
 * A CdpException subtype, so callers that catch CdpException also get it; both constructors pass
 * their arguments straight through.
 */
package com.alrero.backupcmd;

/**
 * A continuous-backup run could not back a set up to its cloud destinations.
 */
public class CloudBackupExpt extends CdpException
{
  public CloudBackupExpt(String message)
  {
    super(message);
  }

  public CloudBackupExpt(String message, Throwable cause)
  {
    super(message, cause);
  }
}
