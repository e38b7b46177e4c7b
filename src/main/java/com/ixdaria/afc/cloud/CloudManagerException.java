/*
 * Signals that a storage manager couldn't open or list a path. It carries an optional cause.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * A storage manager could not serve a path (open, list).
 */
public class CloudManagerException extends CloudException
{
	public CloudManagerException(String message)
	{
		super(message);
	}

	public CloudManagerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
