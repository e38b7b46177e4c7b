/*
 * Writes and reads one job's log file. A logger built from a set and a job name points at <log
 * dir>/<set id>/<job>.log, opens it for appending on the first message, and writes each message as
 * a line with a timestamp and a bracketed level. collectEntries reads the same file back, flushing
 * first so that lines still buffered in the writer are included, and splits each line into a level
 * and a text. The writer is shared state guarded by the object lock: close drops it, and any later
 * message reopens the file. The static helpers find, create and move a set's log folder without
 * needing an instance.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;

/**
 * The job logs of a backup set: one folder per set under the user's log folder (&lt;home&gt;/log/&lt;set id&gt;),
 * one log file per job (&lt;job&gt;.log) with a timestamped line per message.
 */
public class JobLogger
{
  /**
   * Null for the logger that keeps no file, in which case start and every write do nothing.
   */
  private final File file;
  private java.io.PrintWriter out;

  /** A logger of its own kind (a subclass) that keeps no job log file. */
  public JobLogger()
  {
    this.file = null;
  }

  public JobLogger(String backupSetId, String jobName, ProjectInfo project)
  {
    this.file = new File(getLogFolder(backupSetId, project), jobName + ".log");
  }

  /** Makes the log folder of the set ready for a new job log. */
  public static void prepare(String backupSetId, ProjectInfo project)
  {
    init(backupSetId, project);
  }

  public final File getFile()
  {
    return file;
  }

  /** Opens the log for appending (a second start keeps the open log). */
  public synchronized void start()
  {
    // A failed open leaves out null, so every later write tries the open again.
    if (out != null || file == null) return;
    try
    {
      file.getParentFile().mkdirs();
      out = new java.io.PrintWriter(new java.io.OutputStreamWriter(new java.io.FileOutputStream(file, true), "UTF-8"));
    }
    catch (java.io.IOException e)
    {
      System.err.println("[JobLogger.start] Cannot open " + file + ": " + e.getMessage());
    }
  }

  private synchronized void write(String level, String message)
  {
    // Messages open the log lazily, so logInfo works without an explicit start; if the open fails,
    // the message is dropped.
    if (out == null) start();
    if (out != null) out.println(com.ixdaria.afc.util.LogHelper.getTimestamp() + "[" + level + "] " + message);
  }

  public void logInfo(String message) { write("info", message); }

  public void logWarn(String message) { write("warn", message); }

  public void logError(String message) { write("error", message); }

  /**
   * The lines of the job log from line index from on (at most max) that contain filter, as
   * entries with the level of the line ("info", "warn", "erro").
   */
  public synchronized void collectEntries(java.util.ArrayList out, int from, int max, String filter)
  {
    if (file == null || !file.isFile()) return;
    flush();
    try
    {
      java.util.List lines = java.nio.file.Files.readAllLines(file.toPath(), java.nio.charset.StandardCharsets.UTF_8);
      // max limits the total size of the list, including entries already in it, so a list that
      // already holds max items gets nothing added.
      for (int i = from; i < lines.size() && out.size() < max; i++)
      {
        String line = (String) lines.get(i);
        // A null or empty filter keeps every line; otherwise it is a plain substring match over
        // the whole line, timestamp included.
        if (filter != null && filter.length() > 0 && line.indexOf(filter) < 0) continue;
        // Example: a line ending "[error] disk full" gives level "erro" (cut to four letters) and
        // text "disk full", while a line without brackets keeps an empty level and the whole line
        // as its text.
        int b = line.indexOf('['), e = line.indexOf(']', b + 1);
        String level = b >= 0 && e > b ? line.substring(b + 1, e) : "";
        out.add(new LogEntry(level.length() > 4 ? level.substring(0, 4) : level, e > 0 ? line.substring(e + 1).trim() : line));
      }
    }
    catch (java.io.IOException ex)
    {
      System.err.println("[JobLogger.collectEntries] Cannot read " + file + ": " + ex.getMessage());
    }
  }

  public synchronized void flush()
  {
    if (out != null) out.flush();
  }

  public synchronized void close()
  {
    if (out != null) out.close();
    // Clearing the writer lets a later message reopen the file in append mode.
    out = null;
  }

  /** The log folder of the given backup set (the one its index syncs to the destinations): &lt;home&gt;/log/&lt;set id&gt;. */
  public static File getLogFolder(String backupSetId, ProjectInfo project)
  {
    return new File(project.getLogDir(), backupSetId);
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
      // A file already at the target is replaced; a failure is printed to standard error and not
      // thrown.
      java.nio.file.Files.move(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    catch (java.io.IOException e)
    {
      System.err.println("[JobLogger.moveFile] Cannot move " + from + " to " + to + ": " + e.getMessage());
    }
  }
}
