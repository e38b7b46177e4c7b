/*
 * Signals that a destination's bucket was missing and couldn't be made. BucketLimitException
 * narrows it.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The bucket of a destination did not exist and could not be created.
 */
public class BucketCreationException extends CloudException
{
	public BucketCreationException(String message)
	{
		super(message);
	}

	public BucketCreationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
