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
}
