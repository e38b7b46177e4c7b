/*
 * Checked exception for a failed index download, carrying a message and optionally the underlying
 * cause.
 */
package com.ixdaria.alrero.core.bset.file;

/**
 * The backup index of a destination could not be downloaded.
 */
public class IndexDownloadException extends Exception
{
	public IndexDownloadException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the original failure as the cause so its stack trace is preserved.
	 */
	public IndexDownloadException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
