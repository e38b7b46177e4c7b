/*
 * Signals a failed login to the storage. It carries an optional cause.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The login to the storage failed.
 */
public class CloudLoginException extends CloudException
{
	public CloudLoginException(String message)
	{
		super(message);
	}

	public CloudLoginException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
