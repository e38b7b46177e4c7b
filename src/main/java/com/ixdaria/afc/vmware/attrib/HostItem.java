/*
 * Stands for the host at the top of a vSphere inventory: its children are read from the host's VM
 * list on each call, every selection matches it, and it has no files, tree path or real path of
 * its own.
 */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.VSphereHost;
import com.ixdaria.afc.vmware.VmwareException;

import java.util.ArrayList;
import java.util.Collection;

/** A vSphere host in its inventory: its virtual machines are its children. */
public class HostItem extends VmAttrib implements VmwareItem
{
	private final VSphereHost host;

	public HostItem(VSphereHost host)
	{
		super("", host.getHostName());
		this.host = host;
	}

	@Override
	public Collection<VmAttrib> getChildren() throws VmwareException
	{
		return host.getVms();
	}

	@Override
	public boolean matches(boolean related)
	{
		return true;
	}

	public void load() throws Exception
	{
		// Loading only checks that the host still holds its VDDK session.
		if (!host.isConnected())
			throw new VmwareException("Host \"" + getName() + "\" is not connected");
	}

	public boolean isAttachable()
	{
		return false;
	}

	public String getPath()
	{
		return getName();
	}

	public String getTreePath()
	{
		return null;
	}

	public String getRealPath()
	{
		return null;
	}

	public ArrayList listFiles()
	{
		return new ArrayList();
	}
}
