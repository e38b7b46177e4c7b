/*
 * A VddkException kept apart for changed block tracking failures, so callers can catch them on
 * their own.
 */
package com.ixdaria.afc.vmware.vddk;

/**
 * VMware changed block tracking could not give the changed areas of a disk.
 */
public class VddkCbtException extends VddkException
{
	public VddkCbtException(String msg)
	{
		super(msg);
	}
}
