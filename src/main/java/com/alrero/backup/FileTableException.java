/*
 * A checked exception for table-file failures, with an optional underlying cause kept for the
 * stack trace.
 */
package com.alrero.backup;

/**
 * Failure reading or writing a table file of the block database.
 */
public class FileTableException extends Exception
{
	public FileTableException(String message)
	{
		super(message);
	}

	public FileTableException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
