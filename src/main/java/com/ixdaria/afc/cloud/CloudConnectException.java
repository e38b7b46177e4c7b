/*
 * Signals that the storage couldn't be reached at all. It carries an optional cause.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The storage could not be reached.
 */
public class CloudConnectException extends CloudException
{
	public CloudConnectException(String message)
	{
		super(message);
	}

	public CloudConnectException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
