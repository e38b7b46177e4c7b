/*
 * Forwards each line of a process's error stream to a LineListener as it arrives. LineCommand runs
 * it on a thread alongside OutputStreamReader. With a null listener the stream is still read to
 * its end and the lines are discarded.
 */
package com.alrero.backupcmd;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

final class ErrorStreamReader implements Runnable
{
    private Process process;
    private LineListener listener;

    ErrorStreamReader(Process p, LineListener l)
    {
        process = p;
        listener = l;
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
            {
                if(listener != null) listener.onError(line);
            } // while
        }
        catch (java.io.IOException ex)
        {
        	// During shutdown a read failure is dropped quietly, but the finally block still
        	// closes the reader.
        	if (AppConfig.isStopping)
        		return;
            if( listener != null ) listener.onError("[" + ex.toString() + "] " + ex.getMessage());
        }
        finally
        {
            try { if(br != null) br.close(); }
            catch (java.io.IOException ex)
            {
                if( listener != null ) listener.onError("[" + ex.toString() + "] " + ex.getMessage());
            }
        }
    } // run
} // class ErrorStreamReader
