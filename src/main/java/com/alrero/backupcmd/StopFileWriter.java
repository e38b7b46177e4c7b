/*
 * Treats a file's existence, and optionally its modification time, as a cross-process signal:
 * writers create or touch it with write, readers poll isActive, and clear removes it.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A signal file of the IPC folder (e.g. "running" or "stop"). It is active while it exists and,
 * when a maximum age is given, while it was written within that age: a process that stops
 * rewriting its "running" file is taken as gone.
 */
public class StopFileWriter
{
  private final File file;
  private final long maxAgeMs;

  public StopFileWriter(File file)
  {
    // A max age of -1 disables the age check, so the file counts as active whenever it exists.
    this(file, -1L);
  }

  public StopFileWriter(File file, long maxAgeMs)
  {
    this.file = file;
    this.maxAgeMs = maxAgeMs;
  }

  public final File getFile()
  {
    return file;
  }

  public boolean isActive()
  {
    if (!file.exists())
    {
      return false;
    }
    // Example: with maxAgeMs 30000, a file last written 40 seconds ago is inactive even though it
    // still exists.
    return maxAgeMs <= 0 || System.currentTimeMillis() - file.lastModified() < maxAgeMs;
  }

  /** Removes the file. */
  public void clear() throws IOException
  {
    // A file that is already gone counts as cleared; only a failed delete raises IOException.
    if (file.exists() && !file.delete())
    {
      throw new IOException("[StopFileWriter.clear] Cannot delete " + file.getAbsolutePath());
    }
  }

  /** Writes the file with no content (or refreshes its time). */
  public void write() throws IOException
  {
    write("");
  }

  /** Writes the file holding the given line. */
  public void write(String content) throws IOException
  {
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir != null && !dir.exists() && !dir.mkdirs())
    {
      throw new IOException("[StopFileWriter.write] Cannot create " + dir.getAbsolutePath());
    }
    FileOutputStream out = new FileOutputStream(file, false);
    try
    {
      out.write(content.getBytes("UTF-8"));
    }
    finally
    {
      out.close();
    }
    // The time is set explicitly so that rewriting the same content still refreshes the age
    // isActive measures.
    file.setLastModified(System.currentTimeMillis());
  }
}
