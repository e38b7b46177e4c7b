/*
 * A service exception for requests that can't be made as asked. It carries an optional cause.
 */
package com.ixdaria.afc.cloud;

/**
 * A request to a cloud service that can't be made as asked (no path, a malformed answer).
 */
public class CloudRequestException extends CloudServiceException
{
	public CloudRequestException(String message)
	{
		super(message);
	}

	public CloudRequestException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
