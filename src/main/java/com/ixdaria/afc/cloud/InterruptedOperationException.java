/*
 * A CloudAbortException with a fixed message and no cause.
 */
package com.ixdaria.afc.cloud;

/**
 * A transfer given up because its job was asked to stop.
 */
public class InterruptedOperationException extends CloudAbortException
{
	public InterruptedOperationException()
	{
		super("Operation interrupted");
	}
}
