/*
 * A VmwareException that carries only a message, with no cause.
 */
package com.ixdaria.afc.vmware;

/** The version of the VMware product (the message) is not supported. */
public class UnsupportedVersionException extends VmwareException
{
	public UnsupportedVersionException(String msg)
	{
		super(msg);
	}
}
