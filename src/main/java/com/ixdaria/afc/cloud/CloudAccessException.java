/*
 * Signals that the storage refused access to a path or operation. It carries an optional cause.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The storage denied access to a path or operation.
 */
public class CloudAccessException extends CloudException
{
	public CloudAccessException(String message)
	{
		super(message);
	}

	public CloudAccessException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
