/*
 * A CloudException that carries only the given message and cause and adds no state of its own.
 */
package com.ixdaria.obx.core.backup.file;

/**
 * The files of an index on a destination cannot be read.
 */
public class CloudFileException extends com.ixdaria.afc.bfs.cloud.CloudException
{
	public CloudFileException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
