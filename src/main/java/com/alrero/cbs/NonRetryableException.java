/*
 * Subtype of IOException, so it passes through any IOException handler; both constructors only
 * hand the message and cause up.
 */
package com.alrero.cbs;

import java.io.IOException;

/**
 * An I/O failure that a retry cannot mend, so callers stop retrying at once.
 */
public class NonRetryableException extends IOException
{
	public NonRetryableException(String message)
	{
		super(message);
	}

	public NonRetryableException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
