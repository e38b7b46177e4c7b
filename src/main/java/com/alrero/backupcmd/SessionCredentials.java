/*
 * Credentials that also carry a session token alongside the access and secret keys.
 */
package com.alrero.backupcmd;

public interface SessionCredentials extends Credentials
{
  public String getSessionToken();
}
