/*
 * Signals that the storage turned away the connection or the login. It carries an optional cause.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The storage refused the connection or the login (wrong host, key or account).
 */
public class AuthenticationException extends CloudException
{
	public AuthenticationException(String message)
	{
		super(message);
	}

	public AuthenticationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
