/*
 * Signals that a storage operation was rejected or failed on the storage side. It carries an
 * optional cause.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * A storage operation was rejected or failed on the storage side.
 */
public class CloudOperationException extends CloudException
{
	public CloudOperationException(String message)
	{
		super(message);
	}

	public CloudOperationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
