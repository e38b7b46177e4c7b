/*
 * Wraps a storage's refusal as a CloudException, so any handler for CloudException also catches
 * it; a cause is kept when given.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The storage refused an operation on a path (write, delete).
 */
public class CloudStorageException extends CloudException
{
	public CloudStorageException(String message)
	{
		super(message);
	}

	public CloudStorageException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
