/*
 * Signals a failure inside an open storage stream as a CloudException, with or without the
 * underlying cause kept.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * A stream to or from a storage (e.g. an SCP transfer) that failed while open.
 */
public class CloudStreamException extends CloudException
{
	public CloudStreamException(String msg)
	{
		super(msg);
	}

	public CloudStreamException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
