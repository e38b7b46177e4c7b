/*
 * A VmwareException with only a message; it takes no cause.
 */
package com.ixdaria.afc.vmware;

/** The host connected to is another VMware product than the set names. */
public class ProductMismatchException extends VmwareException
{
	public ProductMismatchException(String msg)
	{
		super(msg);
	}
}
