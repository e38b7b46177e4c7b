/*
 * Reports a write that hit the account's quota, keeping the account, the path being written and,
 * in the longer form, the used space and quota as the server gave them.
 */
package com.ixdaria.afc.cloud;

import com.ixdaria.afc.bfs.cloud.CloudException;

/**
 * The account has no room left for the file being written.
 */
public class QuotaExceededException extends CloudException
{
	private final String path;

	/** The first argument: the account, or the message of the coded and detailed forms. */
	protected final String message;

	/** The space used and the quota, as the server reported them ("" when unknown). */
	private String used = "", total = "";

	/**
	 * Builds the message from the account and path; in this form used and total stay empty
	 * strings.
	 */
	public QuotaExceededException(String account, String path, Throwable cause)
	{
		super(account, "Quota of " + account + " exceeded while writing " + path, cause);
		this.path = path;
		this.message = account;
	}

	public QuotaExceededException(String account, String path, String used, String total, Throwable cause)
	{
		// Delegates first and then overwrites used and total, so null arguments here make those
		// getters return null.
		this(account, path, cause);
		this.used = used;
		this.total = total;
	}

	public final String getUsed()
	{
		return used;
	}

	public final String getTotal()
	{
		return total;
	}

	public final String getPath()
	{
		return path;
	}
}
