/*
 * Forwards each line of a process's standard output to a LineListener on its own thread, started
 * by LineCommand.awaitProcess. With reportExit false the caller returns at once, so this reader
 * also waits for the process, reports its exit code through onExit and closes WinProcess handles.
 * With reportExit true the caller does that work, and the exit code fetched here goes unused.
 */
package com.alrero.backupcmd;

import com.ixdaria.ani.util.WinProcess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class OutputStreamReader implements Runnable
{
  private Process process;
  private LineListener listener;
  private boolean reportExit;

  OutputStreamReader(Process p, LineListener l, boolean r)
  {
     process = p; listener = l; reportExit = r;
  }

  public final void run()
  {
      InputStream is = process.getInputStream();
      if( is == null ) return;
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String line;
      int iExitValue = -1;
      try
      {
         // The loop ends at end of stream; any Exception, including a runtime one thrown from
         // onOutput, jumps to the catch below.
         while((line = br.readLine()) != null)
             if(listener != null) listener.onOutput(line);
      }
      catch(Exception e)
      {
      	// Returning here still runs the finally block, so a detached process's exit is reported
      	// even during shutdown.
      	if (AppConfig.isStopping)
      			return;
         if( listener != null ) listener.onOutput("[" + e.toString() + "] " + e.getMessage());
      }
      finally
      {

          try
          {
              // When the caller does not wait, wait here for termination; on failure -1 is reported.
              iExitValue = reportExit ? process.exitValue () : process.waitFor ();
          }
          catch ( Exception e )
          {
              // just ignore any exception
          }

          if( !reportExit ) // the exit is reported here instead of by the caller
          {
              if( listener != null ) listener.onExit(new Integer(iExitValue));
              try
              {
            	  if (process instanceof WinProcess)
            	  {
                	  ((WinProcess)process).closeHandles();
            	  }
              }
              catch (IOException ex)
              {
                  if( listener != null ) listener.onOutput("[" + ex.toString() + "] " + ex.getMessage());
              }
          }

          try { if(br != null) br.close(); }
          catch (java.io.IOException ex)
          {
              if( listener != null ) listener.onOutput("[" + ex.toString() + "] " + ex.getMessage());
          }
      }
      // run        
  }
}
