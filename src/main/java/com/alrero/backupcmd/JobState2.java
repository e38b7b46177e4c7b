/*
 * Holds a job's status and a message resource key; getMessage resolves the key through
 * CommandJobBase's shared bundle, and copy returns a detached snapshot.
 */
package com.alrero.backupcmd;

public final class JobState2
{
	public JobStatus status = JobStatus.STOPPED;

	public String message = "BS_STOP_SUCCESS";

	public final String getMessage()
	{
		return CommandJobBase.messages.getMessage(message);
	}

	public final String toString()
	{
		return getMessage();
	}

	public final JobState2 copy()
	{
		JobState2 state = new JobState2();
		state.status = status;
		state.message = message;
		return state;
	}

	public final Object clone()
	{
		return copy();
	}
}
