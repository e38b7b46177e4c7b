/*
 * Presents one VM of a vSphere host, reached through the host's VDDK session, as an item of a VM
 * backup. Its folder, got from the session, drives most of the class: load checks that the folder
 * exists, listFiles lists its non-disk files as VmFileItems, and isTemplate and getDatastoreInfo
 * look inside it. getChildren asks the session for the VM's disks. The vSphere objects it returns
 * are built from managed object references made from the VM's name or a fixed id, with no server
 * connection. The inherited name is "<host>/<VM>", so every path and the UUID depend on both.
 */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.VSphereHost;
import com.ixdaria.afc.vmware.VmDatastoreInfo;
import com.ixdaria.afc.vmware.VmwareException;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * A virtual machine of a vSphere host: its folder on the host's datastore (the VDDK host's VM). Its disks are its
 * children; its other files (configuration, NVRAM, logs) are listed as its files.
 */
public class VirtualMachineItem extends VmFolderAttrib implements VmwareItem
{
	protected final VSphereHost host;
	private final String vm;
	/**
	 * The datastore type. It is filled on the first getDatastoreInfo call unless setDatastoreValue
	 * set it before.
	 */
	private String datastoreValue;

	public VirtualMachineItem(VSphereHost host, String vm)
	{
		// The superclass files the VM under the host name, so getName gives "<host>/<VM>": host
		// "esx1" and VM "web01" give "esx1/web01".
		super(host.getVddkSession(), host.getHostName(), vm);
		this.host = host;
		this.vm = vm;
	}

	public VSphereHost getVmHost()
	{
		return host;
	}

	/** The VM's name on the host (its datastore folder). */
	public String getVmName()
	{
		return vm;
	}

	File getFolder()
	{
		// The VM's folder is what the session's getDiskFile gives for the VM with an empty disk
		// name; load, listFiles, isTemplate and getDatastoreInfo all read through it.
		return host.getVddkSession().getDiskFile(vm, "");
	}

	@Override
	public Collection<VmAttrib> getChildren() throws VmwareException
	{
		// Replaces the superclass's list so that each disk becomes a VirtualDiskItem tied to this
		// VM; a VDDK failure is rewrapped with the same message and cause.
		ArrayList<VmAttrib> disks = new ArrayList<VmAttrib>();
		try
		{
			for (String disk : host.getVddkSession().listDisks(vm))
				disks.add(new VirtualDiskItem(this, disk));
		}
		catch (VddkException e)
		{
			throw new VmwareException(e.getMessage(), e);
		}
		return disks;
	}

	public void load() throws Exception
	{
		// Only the folder's presence is checked; nothing is read from it.
		if (!getFolder().isDirectory())
			throw new VmwareException("Virtual machine \"" + getName() + "\" is not on the host");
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
		return getName();
	}

	public String getRealPath()
	{
		// A VM has no data of its own in the backup; its files and disks carry it.
		return null;
	}

	/** The VM's files other than its disks (and the host's locks and change lists). */
	public ArrayList listFiles() throws Exception
	{
		// Keeps plain files only and drops disk, lock and change-list files by their endings.
		// File.listFiles gives null when the folder is missing or cannot be read, which becomes
		// the same error as in load.
		File[] files = getFolder().listFiles(f -> f.isFile() && !f.getName().endsWith(".vmdk") && !f.getName().endsWith(".lck")
			&& !f.getName().endsWith(".changes"));
		if (files == null)
			throw new VmwareException("Virtual machine \"" + getName() + "\" is not on the host");
		ArrayList<VmFileItem> li = new ArrayList<VmFileItem>();
		for (File f : files)
			li.add(new VmFileItem(this, f.getName(), false));
		// All names share the "<host>/<VM>/" prefix, so this sorts by file name: "web01.vmx",
		// "vmware.log", "web01.nvram" come out as "vmware.log", "web01.nvram", "web01.vmx".
		li.sort((a, b) -> a.getName().compareTo(b.getName()));
		return li;
	}

	/** How long (ms) a backup waits for the VM to become ready (setting "com.ixdaria.afc.vmware.readyTimeout"). */
	public long getReadyTimeout()
	{
		// Read from a system property on each call; without the property the wait is 600000 ms,
		// ten minutes.
		return Long.getLong("com.ixdaria.afc.vmware.readyTimeout", 600000L);
	}

	public VirtualMachine getVirtualMachine()
	{
		// Built with no server connection, so the object only carries the reference that createMOR
		// makes from the type and the VM's name.
		return new VirtualMachine(null, VSphereHost.createMOR("VirtualMachine", vm));
	}

	public HostSystem getHostSystem()
	{
		return host.getHostSystem();
	}

	/** A host reached on its own has the one datacenter of ESXi. */
	public VmEntity getDatacenter()
	{
		return new VmEntity(new Datacenter(null, VSphereHost.createMOR("Datacenter", "ha-datacenter")));
	}

	public VmEntity getHost()
	{
		return new VmEntity(host.getHostSystem());
	}

	public Datastore getDatastore()
	{
		return host.getDatastore();
	}

	/** The VM's UUID, from its inventory path. */
	public String getUuid()
	{
		// A name-based (MD5, version 3) UUID of "<host>/<VM>". The same host and VM name always
		// give the same UUID, and the bytes come from the platform's default charset.
		return UUID.nameUUIDFromBytes(getName().getBytes()).toString();
	}

	public void setDatastoreValue(String value)
	{
		datastoreValue = value;
	}

	/** The datastore's type: the file system of its folder. */
	public VmDatastoreInfo getDatastoreInfo() throws IOException
	{
		if (datastoreValue == null)
			datastoreValue = Files.getFileStore(getFolder().toPath()).type();
		return new VmDatastoreInfo(datastoreValue);
	}

	/** A template has its configuration in "<VM>.vmtx" and does not run. */
	public boolean isTemplate()
	{
		// For VM "web01" this checks for the plain file "web01.vmtx" in the VM's folder.
		return new File(getFolder(), vm + ".vmtx").isFile();
	}

	/** Every disk of the host's VMs is a flat disk that a snapshot can hold. */
	public boolean isSnapshotUnsupported()
	{
		return false;
	}

	public boolean isVddkSnapshotOnly()
	{
		return false;
	}

	public boolean isPoweredOn()
	{
		// Answered by the VDDK session, not read from the folder.
		return host.getVddkSession().isPoweredOn(vm);
	}

	/** Why the VM cannot be read through VDDK; none for a VM read as files. */
	public Throwable getVddkError()
	{
		return null;
	}
}
