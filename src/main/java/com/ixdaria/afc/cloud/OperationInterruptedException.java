/*
 * Signals a cloud operation stopped by cancellation or interruption, as a CloudException with a
 * message and, in the second form, the underlying cause.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * An operation stopped because its job was cancelled or interrupted.
 */
public class OperationInterruptedException extends CloudException
{
	public OperationInterruptedException(String message)
	{
		super(message);
	}

	public OperationInterruptedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
