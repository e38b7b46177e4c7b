package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The account has no room left for the file being written.
 */
public class QuotaExceededException extends CloudException
{
	private final String path;
	/** The first text the exception was made with: the account, or a subclass's own message. */
	protected final String message;

	public QuotaExceededException(String account, String path, Throwable cause)
	{
		super(account, "Quota of " + account + " exceeded while writing " + path, cause);
		this.path = path;
		this.message = account;
	}

	public final String getPath()
	{
		return path;
	}
}
