/*
 * Lets retry logic tell final errors apart from passing ones.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * A storage error that retrying the request cannot mend (disabled account, refused request).
 */
public class NoRetryException extends CloudException
{
	public NoRetryException(String msg)
	{
		super(msg);
	}

	public NoRetryException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
