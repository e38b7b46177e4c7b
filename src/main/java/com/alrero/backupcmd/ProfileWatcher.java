/*
 * Detects edits to a user home's settings file by comparing its modification time and length with
 * the values stored at construction or at the last reload, and re-reads the profile on demand. A
 * caller polls isModified and calls reload when it returns true. A successful reload is announced
 * as an info event through the given GeneralEvent, and a failed one becomes a
 * ProfileLoadException.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.ProfileLoadException;
import com.ixdaria.obx.core.profile.ProfileException;

import java.io.File;

/**
 * Watches the profile file (settings) of a user home: tells when it changed and reloads it.
 */
public class ProfileWatcher
{
  private final ProjectInfo project;
  private final GeneralEvent event;
  private final File file;
  private long lastModified;
  private long lastLength;

  /** @throws ProfileException when the user home has no profile file */
  public ProfileWatcher(ProjectInfo project, GeneralEvent event) throws ProfileException
  {
    this.project = project;
    this.event = event;
    this.file = project.getSettingsFile();
    if (!file.exists())
    {
      throw new ProfileLoadException("Profile not found: '" + file.getAbsolutePath() + "'.");
    }
    this.lastModified = file.lastModified();
    this.lastLength = file.length();
  }

  /** True when the profile file was written since it was last read. */
  public boolean isModified()
  {
    // A deleted file reads as time 0 and length 0, so deletion also counts as a change.
    return file.lastModified() != lastModified || file.length() != lastLength;
  }

  /** Reads the profile file again. */
  public void reload() throws ProfileException
  {
    if (!file.exists())
    {
      throw new ProfileLoadException("Profile not found: '" + file.getAbsolutePath() + "'.");
    }
    // The stamps are taken before loading, so a profile that fails to load is not reported as
    // modified again until the file changes once more.
    lastModified = file.lastModified();
    lastLength = file.length();
    try
    {
      project.getProfile().load();
      event.fireInfoEvent("Profile reloaded: '" + file.getAbsolutePath() + "'.");
    }
    catch (Exception e)
    {
      // Only the message of the cause is kept in the thrown exception.
      throw new ProfileLoadException("Cannot load profile '" + file.getAbsolutePath() + "'. Reason: " + e.getMessage());
    }
  }
}
