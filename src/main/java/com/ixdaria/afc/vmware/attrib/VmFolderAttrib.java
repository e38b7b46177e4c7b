/*
 * Lists a VM's disks through a VDDK session as VmFileAttrib children and files the VM itself under
 * its host as "<host>/<VM>".
 */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.VmwareException;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkSession;

import java.util.ArrayList;
import java.util.Collection;

/** A virtual machine of a host: its disks are its children. */
public class VmFolderAttrib extends VmAttrib
{
	private final VddkSession session;
	private final String vm;

	public VmFolderAttrib(VddkSession session, String host, String vm)
	{
		super(host, host + "/" + vm);
		this.session = session;
		this.vm = vm;
	}

	@Override
	public Collection<VmAttrib> getChildren() throws VmwareException
	{
		// Each call asks the session again; a VddkException becomes a VmwareException with the
		// same message and cause.
		ArrayList<VmAttrib> disks = new ArrayList<VmAttrib>();
		try
		{
			for (String disk : session.listDisks(vm))
				disks.add(new VmFileAttrib(vm, disk));
		}
		catch (VddkException e)
		{
			throw new VmwareException(e.getMessage(), e);
		}
		return disks;
	}
}
