/*
 * Signals that a storage operation failed because the session couldn't be authenticated. It
 * carries an optional cause.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * A storage operation failed because the session could not be authenticated.
 */
public class CloudAuthenticationException extends CloudException
{
	public CloudAuthenticationException(String message)
	{
		super(message);
	}

	public CloudAuthenticationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
