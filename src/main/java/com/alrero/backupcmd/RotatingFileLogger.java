/*
 * Callers queue lines under the pending list's lock; a thread running run wakes every flush
 * interval or when notified, takes the whole queue and appends it to the file in one write.
 * writeNow is synchronized on the logger, so batches and rotations never interleave. After close,
 * lines bypass the queue and are written by the calling thread.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A log file that is written by its own thread: lines are queued by write/log and written every
 * flush interval (or on flush/close). When the file would grow past the size limit it is
 * rotated: name.log becomes name.log.1, name.log.1 becomes name.log.2 ..., keeping at most
 * the given count of old files.
 */
public class RotatingFileLogger implements Runnable
{
  private static final String NEW_LINE = System.getProperty("line.separator");

  private final File file;
  private final long maxSize;
  private final int maxCount;
  private final long flushIntervalMs;
  private final ArrayList pending = new ArrayList();
  /**
   * Volatile so the logger thread sees close and stops looping.
   */
  private volatile boolean closed = false;

  public RotatingFileLogger(File file, long maxSize, int maxCount, long flushIntervalMs)
  {
    this.file = file;
    this.maxSize = maxSize;
    this.maxCount = maxCount;
    this.flushIntervalMs = flushIntervalMs;
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir != null && !dir.exists())
    {
      dir.mkdirs();
    }
  }

  public final File getFile()
  {
    return file;
  }

  /** Queues one line. */
  public void write(String line)
  {
    synchronized (pending)
    {
      if (closed)
      {
        writeNow(new String[] { line });
        return;
      }
      pending.add(line);
    }
  }

  /** Queues one line (same as write). */
  public void log(String line)
  {
    write(line);
  }

  public void run()
  {
    while (!closed)
    {
      synchronized (pending)
      {
        try
        {
          // A flush interval of 0 makes wait block until notified, so lines are then written only
          // on flush or close.
          pending.wait(flushIntervalMs);
        }
        catch (InterruptedException e)
        {
          // An interrupt ends the loop after one final flush.
          closed = true;
        }
      }
      flush();
    }
    flush();
  }

  /** Writes the queued lines now. */
  public void flush()
  {
    String[] lines;
    synchronized (pending)
    {
      // An empty queue writes nothing, so the file is not touched.
      if (pending.isEmpty())
      {
        return;
      }
      lines = (String[]) pending.toArray(new String[pending.size()]);
      pending.clear();
    }
    writeNow(lines);
  }

  /** Writes what is queued and ends the logger thread; later lines are written at once. */
  public void close()
  {
    flush();
    synchronized (pending)
    {
      closed = true;
      pending.notifyAll();
    }
  }

  private synchronized void writeNow(String[] lines)
  {
    try
    {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < lines.length; i++)
      {
        sb.append(lines[i]).append(NEW_LINE);
      }
      byte[] bytes = sb.toString().getBytes("UTF-8");
      // Rotation happens only when the file already has data. With a 1000-byte limit, a 900-byte
      // file and a 150-byte batch rotate first, while a batch larger than the limit still goes
      // into an empty file.
      if (file.exists() && file.length() > 0 && file.length() + bytes.length > maxSize)
      {
        rotate();
      }
      FileOutputStream out = new FileOutputStream(file, true);
      try
      {
        out.write(bytes);
      }
      finally
      {
        out.close();
      }
    }
    catch (IOException e)
    {
      System.err.println("[RotatingFileLogger] Cannot write " + file + ": " + e.getMessage());
    }
  }

  private void rotate()
  {
    com.ixdaria.afc.util.FileUtil.rotate(file, maxCount);
    // With no old files kept, the current file is deleted and the append below starts a new one.
    if (maxCount <= 0)
    {
      file.delete();
    }
  }
}
