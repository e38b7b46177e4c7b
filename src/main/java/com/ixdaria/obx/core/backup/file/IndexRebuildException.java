/*
 * An IndexException carrying a message and a cause, with no state of its own.
 */
package com.ixdaria.obx.core.backup.file;

/**
 * The local index could not be rebuilt from its versions.
 */
public class IndexRebuildException extends com.ixdaria.obc.core.bset.file.IndexException
{
	public IndexRebuildException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
