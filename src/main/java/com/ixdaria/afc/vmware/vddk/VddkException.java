/*
 * Extends IOException, so a VDDK failure can pass through any method that declares IOException.
 */
package com.ixdaria.afc.vmware.vddk;

import java.io.IOException;

/**
 * A VMware disk (VDDK) operation failed.
 */
public class VddkException extends IOException
{
	public VddkException(String msg)
	{
		super(msg);
	}

	public VddkException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
