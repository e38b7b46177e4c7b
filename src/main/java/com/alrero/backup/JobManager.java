/*
 * Holds a job folder, a console line writer and the list of utility tasks running under it. Tasks
 * register themselves and leave by job-type prefix through unregister or release. cancelAll
 * reaches every task still listed. All three work on the list under the manager's lock.
 */
package com.alrero.backup;

import java.io.File;
import java.util.ArrayList;

/**
 * The job home a client task works in: its folder (the task's own files live below it) and the
 * log its messages go to.
 */
public class JobManager
{
	private final File jobDir;
	private final ArrayList<ManagedTask> tasks = new ArrayList<ManagedTask>();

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
		// Prints "[category][method] message" to standard output.
		System.out.println("[" + category + "][" + method + "] " + message);
	}

	/** A utility job that runs under this manager until it is released. */
	public synchronized void register(ManagedTask task)
	{
		// A task already listed (by equals) is not added twice.
		if (!tasks.contains(task)) tasks.add(task);
	}

	/** The jobs of a kind ended: they leave the manager. */
	public synchronized void unregister(String type)
	{
		// Matches by prefix: unregister("Space") also removes a task of type "SpaceFreeUp".
		tasks.removeIf(t -> t.getJobType().startsWith(type));
	}

	public void release(String type)
	{
		unregister(type);
	}

	/** Cancels every registered job (the user stops them, or the service ends). */
	public synchronized void cancelAll()
	{
		// cancel runs for each task while the lock is held, so no task registers or leaves during
		// the loop.
		for (ManagedTask t : tasks) t.cancel();
	}
}
