/*
 * Counterpart of ErrorLineReader for standard output: a thread that copies each line of the
 * process's output into a shared CommandResult, and records the messages of read or close failures
 * there as well.
 */
package com.alrero.backupcmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class OutputLineReader extends Thread
{
  private Process process;
  private CommandResult result;

  OutputLineReader(String name, Process p, CommandResult r)
  {
    super(name);
    process = p;
    result = r;
  }

  public final void run()
  {
    // Process.getInputStream is the child's standard output.
    InputStream is = process.getInputStream();
    if( is == null ) return;
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    String line;
    
    try
    {
      while ((line = br.readLine()) != null)
          result.addOutput(line);
    }
    catch(IOException e)
    {
      result.addOutput(e.getMessage());
    }
    finally
    {
      try { if(br != null) br.close(); }
      catch(IOException e) { result.addOutput(e.getMessage()); }
    }
  }
}
