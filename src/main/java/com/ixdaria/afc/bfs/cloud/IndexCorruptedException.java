/*
 * Thrown as an IndexException when an index file's content cannot be read as an index.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * A downloaded or merged index file cannot be read as an index (broken archive, wrong checksum).
 */
public class IndexCorruptedException extends com.ixdaria.obc.core.bset.file.IndexException
{
	public IndexCorruptedException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the failure that exposed the damage as the cause.
	 */
	public IndexCorruptedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
