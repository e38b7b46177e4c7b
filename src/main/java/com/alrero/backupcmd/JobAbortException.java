/*
 * Checked, so each caller of a job step must decide how an abort ends it; the cause form keeps the
 * failure.
 */
package com.alrero.backupcmd;

/**
 * The job was aborted (a step it needs failed, or it was told to stop).
 */
public class JobAbortException extends Exception
{
	public JobAbortException(String message)
	{
		super(message);
	}

	public JobAbortException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
