/*
 * A CloudException for work refused because its manager can no longer serve it.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The storage manager was closed (or interrupted while waiting) before the operation could run.
 */
public class ManagerClosedException extends CloudException
{
	public ManagerClosedException(String message)
	{
		super(message);
	}

	public ManagerClosedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
