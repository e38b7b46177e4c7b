/*
 * Receives VDDK log callbacks and prints each one to standard output, prefixed "[VDDK] " or
 * "[VDDK] Error: ". When the path given to the constructor names a file that already exists, each
 * message is also appended to that file with a CRLF ending. Finding the file triggers one
 * timestamped start line. Without an existing file, logging stays console-only and isLogEnabled
 * reports false.
 */
package com.alrero.backupcmd;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public final class VddkCallbackLogger implements com.ixdaria.afc.vmware.vddk.VddkCallback
{
  private String logPath = null;

  public VddkCallbackLogger(VMHostVCenter host, ConnectionContext ctxt, String path)
  {
    super();
    if (path != null)
    {
      // An empty path leaves file logging off.
      if ("".equals(path)) return;

      File f = new File(path);

      if (f != null)
      {
        if (f.exists())
        {
          logPath = path;
          writeLog(com.ixdaria.afc.util.LogHelper.getTimestamp() + " VddkCallbackUtil");
        }
      }
    }

  }

  public final boolean isLogEnabled()
  {
    if (logPath == null || "".equals(logPath))
    {
      return false;
    }
    return true;
  }

  private void writeLog(String message)
  {
    System.out.println(message);
    if (isLogEnabled())
    {
      PrintWriter pw = null;
      try
      {
          FileWriter fw = null;
          // The file is opened in append mode and closed again for every message. Write errors are
          // dropped, so the console copy still appears.
          fw = new FileWriter(logPath, true);

          pw = new PrintWriter(fw);
        pw.write(message + "\r\n");
      }
      catch (Exception ignore)
      {
      }
      finally
      {
        if (pw != null)
          pw.close();
      }
    }
  }

    public final void logInfo(String message)
  {
      writeLog("[VDDK] " + message);
  }

    public final void logError(String message)
  {
      writeLog("[VDDK] Error: " + message);
  }
}
