/*
 * A VM's disk as VmFolderAttrib lists it. It is filed under the VM's name rather than the host
 * path, and it is always taken.
 */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.IConstants;

/** A virtual disk of a virtual machine, read through VDDK. */
public class VmFileAttrib extends VmAttrib
{
	/**
	 * 0 until setLastModified is called.
	 */
	private long lastModified;

	public VmFileAttrib(String vm, String disk)
	{
		// VM "web01" and disk "web01.vmdk" give the name "web01/web01.vmdk" under parent "web01".
		super(vm, vm + "/" + disk);
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	@Override
	public VmExtAttrib getExtAttrib()
	{
		return new VmExtAttrib(IConstants.Type.VddkDataFile);
	}

	/** A disk is taken whenever its machine is. */
	@Override
	public boolean matches(boolean related)
	{
		return true;
	}
}
