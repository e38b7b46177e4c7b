package com.ixdaria.obc.core;

import com.alrero.backupcmd.RotatingFileLogger;

import java.io.File;
import java.util.ArrayList;

/**
 * Collection of static methods for printing/logging debugging messages, when
 * boolean flag <code>com.ixdaria.obc.core.DebugLog.debugEnabled</code> is set to
 * <code>true</code>.
 * 
 */
public final class DebugLog
{

	/**
	 * Global boolean flag enabling debug output; initialised from the
	 * <code>debug</code> system property.
	 */
	public static boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("debug"));
	
	/**
	 * List of Java classes that should be printed/logged. If the list is
	 * empty, all the classes may be printed/logged.
	 */
	private static ArrayList debugClasses = new ArrayList();

	/**
	 * Shared by all callers and reset on every filtered call.
	 */
	private static boolean matched = false;

	/**
	 * Initialize File Logging.
	 */
	public static void startFileLogging(	String fileName, long fileSize, int fileCount)
	{

		try{
			// Starting file logging also turns on debugEnabled, and with it all console debug
			// output.
			debugEnabled = true;

			File file = new File(".");
			// A failure anywhere in this block is swallowed, and the logger stays as it was.
			String currWorkDir = file.getCanonicalPath();

			// The file is <fileName>.log in the current working directory, e.g. "backup" gives
			// backup.log.
			logger = new RotatingFileLogger(new File(currWorkDir, fileName + ".log"), fileSize, fileCount, 5000);
			// The logger runs on its own named thread.
			Thread th = new Thread(logger, "[Thread][Logger]");
			th.start();
		}
		catch(Exception ex)
		{
		}

	}

	/**
	 * Utility method that formats the ID of current thread for debug logging
	 * purpose.
	 * 
	 * @return "thread-name@thread-id" representation of the current thread.
	 */
	public static String currentThreadInfo()
	{
		Thread thread = Thread.currentThread();
		// e.g. "main@1".
		return thread.getName() + '@' + thread.getId();
	}

	/**
	 * Prints a debugging line unconditionally.
	 * 
	 * @param java_class
	 *                the class name.
	 * @param method_signature
	 *                method
	 * @param message
	 *                message
	 */
	public static void printDebug(	String java_class,
									String method_signature,
									String message)
	{
		// This always goes to standard output, never to the file logger.
		System.out.println(formatDebug(	java_class,
										method_signature, message));
	}

	/**
	 * Formats the debugging message to be displayed.
	 * 
	 * @param java_class
	 *                the class name.
	 * @param method_signature
	 *                method
	 * @param message
	 *                message
	 */
	public static String formatDebug(	String java_class,
										String method_signature,
										String message)
	{
		// e.g. ("A", "run()", "hi") gives "Debug: [A] method [run()] hi". A null signature leaves
		// out the method part.
		return "Debug: [" + java_class + "] "
				+ (method_signature == null ? "" : "method ["
						+ method_signature + "] ") + message;
	}

	/** The prefix of a debug line: the name of the thread that writes it. */
	public static String getPrefix()
	{
		return "[" + Thread.currentThread().getName() + "] ";
	}

	/** A debug line of a method of a class. */
	public static void logDebug(String java_class, String method, String message)
	{
		logDebug(java_class, "[" + method + "] " + message);
	}

	/**
	 * Prints a debugging line, if <code>debugEnabled</code> is
	 * <code>true</code> and the class name is among the debug classes.
	 * 
	 * @param java_class
	 *                the class to be matched with the debug classes
	 * @param message
	 *                message
	 */
	public static void logDebug(String java_class, String message)
	{
		// Passes a null signature, so the printed line has no method part.
		logDebugFiltered(java_class, null, message);
	}

	private static RotatingFileLogger logger = null;

	public static void logDebugToFile(String message){
		// Nothing is written while debugEnabled is false.
		if (debugEnabled){

			// The logger is created on first use as Debug.log in the working directory, unless
			// startFileLogging already created one.
			if(logger == null){

				try{
				File file = new File(".");
				String currWorkDir = file.getCanonicalPath();

					logger = new RotatingFileLogger(new File(currWorkDir, "Debug.log"), 256 * 1024, 10, 5000);
					Thread th = new Thread(logger, "[Thread][Logger]");
					th.start();
				}
				catch(Exception ex)
				{
				}



			}

			if (logger != null)
				logger.write(message);
		}
	}

	/**
	 * Prints a debug line conditionally: if <code>debugEnabled</code> is
	 * <code>true</code> and the class name is among the debug classes (or
	 * that list is empty).
	 * 
	 * @param java_class
	 *                the class to be matched with the debug classes.
	 * @param method_signature
	 *                string representing a method. Usually it is the
	 *                method's name followed by its parameters' types with
	 *                parentheses.
	 * @param message
	 *                the debug message.
	 */
	public static void logDebugFiltered(	String java_class,
											String method_signature,
											String message)
	{
		if (debugEnabled)
		{
			if (debugClasses.size() != 0)
			{
				matched = false;
				String targetClass = java_class;
				for (int i = 0; i < debugClasses.size(); i++)
				{
					String debugClass = (String) debugClasses.get(i);

					// Class names match exactly and case-sensitively.
					if (debugClass.equals(targetClass))
					{
						matched = true;
						break;
					} //if

				} //for

			} //if
			else // no class targeted, i.e., all classes are targeted
				matched = true;

			if (matched)
			{
				printDebug(java_class, method_signature, message);
			} //if
		} //if

	}
}
