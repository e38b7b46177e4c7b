/*
 * Base for errors the storage service answered with. It carries an optional cause.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The storage service answered with an error.
 */
public class CloudServiceException extends CloudException
{
	public CloudServiceException(String message)
	{
		super(message);
	}

	public CloudServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
