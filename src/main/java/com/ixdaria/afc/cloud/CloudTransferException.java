/*
 * A CloudException that always carries the cause of the failed send or read.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * A file could not be sent to or read from a destination.
 */
public class CloudTransferException extends CloudException
{
	public CloudTransferException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
