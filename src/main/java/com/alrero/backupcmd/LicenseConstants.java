/*
 * Holds the licence file name as a constant; the private constructor prevents instances.
 */
package com.alrero.backupcmd;

/**
 * Names of the licence files.
 */
public final class LicenseConstants
{
  /** The licence file in the user's config folder. */
  public static final String LICENSE_FILE_NAME = "license.sys";

  private LicenseConstants()
  {
  }
}
