/*
 * Thrown as a CloudException, carrying only a message, when an entry's source changes during its
 * upload.
 */
package com.ixdaria.afc.bfs.cloud;

/** The source of an entry changed while it was being uploaded. */
public class FileModifiedException extends CloudException
{
	public FileModifiedException(String message)
	{
		super(message);
	}
}
