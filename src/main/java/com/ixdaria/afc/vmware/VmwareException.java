package com.ixdaria.afc.vmware;

/**
 * A VMware host, virtual machine or VDDK operation cannot be done.
 */
public class VmwareException extends Exception
{
	public VmwareException(String msg)
	{
		super(msg);
	}

	public VmwareException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
