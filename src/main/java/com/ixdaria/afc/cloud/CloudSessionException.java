/*
 * Signals that the backup server no longer accepts this client's session. It carries an optional
 * cause.
 */
package com.ixdaria.afc.cloud;

/**
 * The backup server no longer takes the session of this client (signed out, expired): what needs the server stops.
 */
public class CloudSessionException extends com.ixdaria.afc.bfs.cloud.CloudException
{
	public CloudSessionException(String message)
	{
		super(message);
	}

	public CloudSessionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
