/*
 * Wraps a failure of the local index database as an IndexException, always with its cause.
 */
package com.ixdaria.afc.bfs.cloud;

/**
 * The local index database cannot be opened, written or closed.
 */
public class IndexDbException extends com.ixdaria.obc.core.bset.file.IndexException
{
	public IndexDbException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
