/*
 * Thrown as an IndexException when a destination has no index in the job folder, optionally
 * carrying the job's id.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * A destination holds no index in the backup job folder the index is read from; the job is kept
 * with the failure.
 */
public class IndexNotFoundException extends com.ixdaria.obc.core.bset.file.IndexException
{
	private final String backupJobId;

	public IndexNotFoundException(String message)
	{
		// The message-only form leaves the job id null.
		this(message, null);
	}

	public IndexNotFoundException(String message, String backupJobId)
	{
		super(message);
		this.backupJobId = backupJobId;
	}
}
