/*
 * A CloudException that callers can tell apart as a mirror failure.
 */
package com.ixdaria.afc.cloud;

/**
 * A mirror of a folder between a destination and this machine stopped on a file it could not copy.
 */
public class MirrorException extends com.ixdaria.afc.bfs.cloud.CloudException
{
	public MirrorException(String message)
	{
		super(message);
	}

	public MirrorException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
