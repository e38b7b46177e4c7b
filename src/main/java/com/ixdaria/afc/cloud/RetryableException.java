/*
 * Marks a destination failure worth retrying, with its message and underlying cause.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/** A failure of the destination that may pass when the call is made again. */
public class RetryableException extends CloudException
{
	public RetryableException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
