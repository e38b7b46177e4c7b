/*
 * Shares a worker's progress between threads through volatile fields, with the two read-and-write
 * updates made under the instance lock.
 */
package com.ixdaria.afc.cloud;

/**
 * What a background worker reports to the job that started it: whether it runs, how many of its
 * tasks are done, and the first failure.
 */
public class WorkerStatus
{
	private volatile boolean running;
	private volatile int done;
	private volatile Exception error;

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public int getDone()
	{
		return done;
	}

	public synchronized void taskDone()
	{
		// Synchronized because ++ on a volatile is a separate read and write that two threads
		// could interleave.
		done++;
	}

	public Exception getError()
	{
		return error;
	}

	public synchronized void setError(Exception e)
	{
		// Only the first error is kept; later ones are dropped.
		if (error == null)
		{
			error = e;
		}
	}
}
