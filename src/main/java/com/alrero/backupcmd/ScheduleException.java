/*
 * Checked exception for scheduled jobs that cannot be set up or run. Only the licence constructor
 * stores a TreeNode; the other two constructors leave it null.
 */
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

  private TreeNode licenseNode;

  /**
   * A licence problem, with the licence node it concerns.
   */
  public ScheduleException(String message, TreeNode licenseNode)
  {
    super(message);
    this.licenseNode = licenseNode;
  }

  /**
   * Null unless the exception was built with the constructor that takes a licence node.
   */
  public final TreeNode getLicenseNode()
  {
    return licenseNode;
  }
}
