/*
 * Drains a child process's error stream on its own thread and appends each line to a shared
 * CommandResult as an error. LineCommand's capture path starts it next to OutputLineReader and
 * polls until both finish. Messages from read or close failures are recorded as errors too, so the
 * result holds them.
 */
package com.alrero.backupcmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class ErrorLineReader extends Thread
{
    private Process process;
    private CommandResult result;

    ErrorLineReader(String name, Process p, CommandResult r)
    {
        super(name);
        process = p;
        result = r;
    }

    public final void run()
    {
        InputStream is = process.getErrorStream();
        if( is == null ) return;
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;

        try
        {
            while ((line = br.readLine()) != null) 
                result.addError(line);
        }
        catch ( IOException ex )
        {
            result.addError(ex.getMessage());
        }
        finally
        {
            try { if(br != null) br.close(); }
            catch (IOException e) { result.addError(e.getMessage()); }
        }
    } // run
} // class ErrorLineReader
