package com.alrero.backupcmd;

import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;

/**
 * The job logs of a backup set: one folder per set under the user home (&lt;home&gt;/&lt;set id&gt;/log).
 */
public class JobLogger
{
  /** The log folder of the given backup set. */
  public static File getLogFolder(String backupSetId, ProjectInfo project)
  {
    return new File(new File(project.getHomeDir(), backupSetId), "log");
  }

  /** Makes sure the log folder of the given backup set exists. */
  public static void init(String backupSetId, ProjectInfo project)
  {
    File folder = getLogFolder(backupSetId, project);
    if (!folder.exists())
    {
      folder.mkdirs();
    }
  }

  /**
   * Moves a log file to its new place (its folder is made when missing); a missing file is left
   * as it is.
   */
  protected static void moveFile(File from, File to)
  {
    if (!from.exists())
    {
      return;
    }
    File parent = to.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.exists())
    {
      parent.mkdirs();
    }
    try
    {
      java.nio.file.Files.move(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    catch (java.io.IOException e)
    {
      System.err.println("[JobLogger.moveFile] Cannot move " + from + " to " + to + ": " + e.getMessage());
    }
  }
}
