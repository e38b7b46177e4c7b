package com.ixdaria.afc.vmware;

/** A VM is powered on and cannot be backed up while it runs. */
public class VmPoweredOnException extends VmwareException
{
	public VmPoweredOnException(String msg)
	{
		super(msg);
	}
}
