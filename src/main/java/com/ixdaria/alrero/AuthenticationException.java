/*
 * Checked exception for a refused login; the two-argument constructor keeps the underlying failure
 * as its cause.
 */
package com.ixdaria.alrero;

/**
 * The server refused the user's login name or password.
 */
public class AuthenticationException extends Exception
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
