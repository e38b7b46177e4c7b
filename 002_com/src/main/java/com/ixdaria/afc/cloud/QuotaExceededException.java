package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The account has no room left for the file being written.
 */
public class QuotaExceededException extends CloudException
{
	private final String path;

	public QuotaExceededException(String account, String path, Throwable cause)
	{
		super(account, "Quota of " + account + " exceeded while writing " + path, cause);
		this.path = path;
	}

	public final String getPath()
	{
		return path;
	}
}
