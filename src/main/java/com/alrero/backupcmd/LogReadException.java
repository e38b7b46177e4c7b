/*
 * Unchecked, so it passes through callers that declare no exceptions. It takes a message and an
 * optional cause.
 */
package com.alrero.backupcmd;

/**
 * The job log markers of a folder could not be read (unchecked: the listing declares nothing).
 */
public class LogReadException extends RuntimeException
{
	public LogReadException(String message)
	{
		super(message);
	}

	public LogReadException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
