package com.alrero.backup;

import java.io.File;

/**
 * The job home a client task works in: its folder (the task's own files live below it) and the
 * log its messages go to.
 */
public class JobManager
{
	private final File jobDir;

	public JobManager(File jobDir)
	{
		this.jobDir = jobDir;
	}

	public File getJobDir()
	{
		return jobDir;
	}

	public void logMessage(String method, String category, String message)
	{
		System.out.println("[" + category + "][" + method + "] " + message);
	}
}
