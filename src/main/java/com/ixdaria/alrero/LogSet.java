/*
 * Log file of one job of a backup set, built through RosLogFile. Its static helpers find a set's
 * job logs and locate or create one.
 */
package com.ixdaria.alrero;

import java.io.File;
import java.io.IOException;

/**
 * The log of one job of a backup set: &lt;log home&gt;/&lt;set&gt;/&lt;job&gt;.log, as a job writes it.
 */
public class LogSet extends RosLogFile
{
	public LogSet(ClientEnvironment env, File file, String setName, String logSetSuffix) throws IOException
	{
		super(env, file, setName, logSetSuffix);
	}

	/** The pattern of the paths of the set's job logs; group 1 is a job's name. */
	public static String getNamePattern(File searchDir, String setName)
	{
		// The pattern is rooted at searchDir/setName, so only logs directly under that set's
		// folder fit.
		return namePattern(new File(searchDir, setName), "(.+)\\.log");
	}

	public static File getFile(File searchDir, String setName, String logSetSuffix, boolean create)
	{
		// Adds ".log" to the suffix and passes it to RosLogFile.getFile, along with the create
		// flag.
		return RosLogFile.getFile(searchDir, setName, logSetSuffix + ".log", create);
	}
}
