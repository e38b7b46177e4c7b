/*
 * A VddkException for a delta that cannot be found or read, given with or without its cause.
 */
package com.ixdaria.afc.vmware.vddk;

/**
 * The changed areas (delta) of a virtual disk cannot be found or read.
 */
public class VddkDeltaException extends VddkException
{
	public VddkDeltaException(String msg)
	{
		super(msg);
	}

	public VddkDeltaException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
