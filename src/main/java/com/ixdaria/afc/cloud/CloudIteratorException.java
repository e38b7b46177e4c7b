/*
 * Signals that a folder listing couldn't be read. It carries an optional cause.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * A folder listing could not be read.
 */
public class CloudIteratorException extends CloudException
{
	public CloudIteratorException(String message)
	{
		super(message);
	}

	public CloudIteratorException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
