/*
 * VMHost.create throws it for any set type but ESX, passing the type's display name as the
 * message.
 */
package com.ixdaria.afc.vmware;

/** The VMware product (the message names it) is not installed on this computer, where its VMs must be read. */
public class NotInstalledLocallyException extends VmwareException
{
	public NotInstalledLocallyException(String msg)
	{
		super(msg);
	}
}
