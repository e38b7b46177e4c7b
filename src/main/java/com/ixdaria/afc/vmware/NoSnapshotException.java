/*
 * Thrown as a VmwareException that carries only a message, with no cause.
 */
package com.ixdaria.afc.vmware;

/** A VM that must be read from a snapshot has none. */
public class NoSnapshotException extends VmwareException
{
	public NoSnapshotException(String msg)
	{
		super(msg);
	}
}
