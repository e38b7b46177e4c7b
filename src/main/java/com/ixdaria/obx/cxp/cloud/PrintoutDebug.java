/*
 * Provides two debug outputs: printDebug always writes a formatted line to standard output, while
 * log writes to a file named Debug.log in the working directory only when the system property
 * debug equals "true" ignoring case, creating that file logger on first use and running it on its
 * own thread.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.RotatingFileLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Debug printout helpers.
 */
public class PrintoutDebug 
{
	/**
	 * Read once when the class loads, so setting the property later has no effect.
	 */
	public static boolean debugEnabled = "true".equalsIgnoreCase( System.getProperty("debug") );
	
	private static List logList = new ArrayList();
	private static RotatingFileLogger logger = null;
	
	/**
	 * Debug Printout
	 */
	public static void printDebug(String type, String method, String desc)
	{
		String debug = "";
		
		if ( method != null )
		{
			debug = "method [" + method + "] ";
		}
		
		debug += desc;
		
		System.out.println("Debug: [" + type + "] " + debug);
	}
	
	/**
	 * Debug printout to a rotating log file
	 */
	public static void log(String msg)
	{
		if ( debugEnabled )
		{
			try
			{
				if ( logger == null )
				{
					String diagPath = new File(".").getCanonicalPath();
					logger = new RotatingFileLogger(new File(diagPath, "Debug.log"), 256 * 1024L, 10, 5000L);
					Thread loggerThread = new Thread(logger, "[Thread][Logger]");
					loggerThread.start();
				}
			}
			catch (Exception e)
			{
	
			}
			// If creating the logger failed, the message is dropped and the next call tries again.
			if ( logger != null )
			{
				logger.log(msg);
			}
		}
	}
}
