/*
 * Signals that no file exists at the given path on the destination. It carries an optional cause.
 */
package com.ixdaria.afc.cloud;

/**
 * The destination holds no file at the path.
 */
public class CloudFileNotFoundException extends com.ixdaria.afc.bfs.cloud.CloudException
{
	public CloudFileNotFoundException(String message)
	{
		super(message);
	}

	public CloudFileNotFoundException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
