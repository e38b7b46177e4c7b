/*
 * A cloud exception for a deliberate stop. One constructor also records the cloud name.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * A transfer stopped on purpose (cancelled job, full quota); not retried on another destination.
 */
public class CloudAbortException extends CloudException
{
	public CloudAbortException(String message)
	{
		super(message);
	}

	public CloudAbortException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Use this form to record which cloud the stop came from; the other forms leave it out.
	 */
	public CloudAbortException(String cloudName, String message, Throwable cause)
	{
		super(cloudName, message, cause);
	}
}
