/*
 * Stands for one disk file inside its VM's folder: load checks that the file exists, loadDiskInfo
 * records its length, and listFiles offers it as a single file item of the VM.
 */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.IConstants;
import com.ixdaria.afc.vmware.VmwareException;

import java.io.File;
import java.util.ArrayList;

/** A virtual disk of a VM: its data is one file, read through VDDK. */
public class VirtualDiskItem extends VmAttrib implements VmwareItem
{
	private final VirtualMachineItem vm;
	private final String disk;
	/**
	 * Stays -1 until loadDiskInfo runs, which keeps isSupported false before then.
	 */
	private long size = -1;

	public VirtualDiskItem(VirtualMachineItem vm, String disk)
	{
		super(vm.getName(), vm.getName() + "/" + disk);
		this.vm = vm;
		this.disk = disk;
	}

	private File getFile()
	{
		return new File(vm.getFolder(), disk);
	}

	public void load() throws Exception
	{
		if (!getFile().isFile())
			throw new VmwareException("Virtual disk \"" + getName() + "\" is not on the host");
	}

	/** Reads the disk's size. */
	public void loadDiskInfo()
	{
		// File.length gives 0 for a missing file, so a disk that is gone after load still gets
		// size 0 here.
		size = getFile().length();
	}

	/** The host's disks are flat disks of their VM. */
	public IConstants.ConnStatusType getConnStatus()
	{
		return IConstants.ConnStatusType.Normal;
	}

	/** A disk whose data can be read. */
	public boolean isSupported()
	{
		// Both conditions are needed: loadDiskInfo must have run, and the file must still be
		// readable now.
		return size >= 0 && getFile().canRead();
	}

	/** A disk is taken whenever its VM is. */
	@Override
	public boolean matches(boolean related)
	{
		return true;
	}

	public boolean isAttachable()
	{
		return true;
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
		ArrayList<VmFileItem> li = new ArrayList<VmFileItem>();
		li.add(new VmFileItem(vm, disk, true));
		return li;
	}
}
