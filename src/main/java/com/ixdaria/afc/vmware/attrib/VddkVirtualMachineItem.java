/*
 * A VirtualMachineItem that always reports VDDK snapshot reading and holds the session that
 * VSphereHost.openVddk lends it. closeVddk sets the session back to null, so it is set only
 * between those two calls.
 */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.VSphereHost;
import com.ixdaria.afc.vmware.vddk.VddkSession;

/** A virtual machine whose disks a backup reads through VDDK, from a snapshot. */
public class VddkVirtualMachineItem extends VirtualMachineItem
{
	private VddkSession vddkSession;

	public VddkVirtualMachineItem(VSphereHost host, String vm)
	{
		super(host, vm);
	}

	/** The VDDK session the backup opened for the VM's disks; null when closed. */
	public VddkSession getVddkSession()
	{
		return vddkSession;
	}

	public void setVddkSession(VddkSession vddkSession)
	{
		this.vddkSession = vddkSession;
	}

	@Override
	public boolean isVddkSnapshotOnly()
	{
		return true;
	}
}
