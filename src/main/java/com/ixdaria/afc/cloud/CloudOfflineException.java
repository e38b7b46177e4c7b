/*
 * A cloud exception that always records which destination, or pool, can't take data now.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * A destination (or every destination of a pool) that cannot take data now: out of space or
 * unreachable. The cloud name tells which.
 */
public class CloudOfflineException extends CloudException
{
	public CloudOfflineException(String cloudName, String msg, Throwable cause)
	{
		super(cloudName, msg, cause);
	}
}
