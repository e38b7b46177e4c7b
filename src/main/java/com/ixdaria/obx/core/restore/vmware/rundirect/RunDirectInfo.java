/*
 * Holds the three values fixed when a VM runs directly from its backup: the host, the VM name and
 * the destination folder, none of them changeable after construction.
 */
package com.ixdaria.obx.core.restore.vmware.rundirect;

import com.ixdaria.afc.vmware.VMHost;

/**
 * A VM run directly from its backup: the host it runs on, its name, and the datastore folder of
 * that host it is to be migrated to ("" for the datastore's top).
 */
public class RunDirectInfo
{
	private final VMHost host;
	private final String vmName;
	private final String destination;

	public RunDirectInfo(VMHost host, String vmName, String destination)
	{
		this.host = host;
		this.vmName = vmName;
		this.destination = destination;
	}

	public VMHost getVMHost()
	{
		return host;
	}

	public String getVMName()
	{
		return vmName;
	}

	public String getDestination()
	{
		return destination;
	}
}
