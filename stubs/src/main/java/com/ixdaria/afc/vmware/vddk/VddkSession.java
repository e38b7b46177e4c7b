package com.ixdaria.afc.vmware.vddk;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for a VDDK (VMware Virtual Disk Development Kit, native library) connection to an
 * ESXi/vCenter host. The host's datastore is the folder named by the setting
 * "com.ixdaria.afc.vmware.vddk.datastore": one folder a VM, holding its disks as flat images
 * ("*.vmdk") and, beside each, the changed-areas list that changed block tracking keeps
 * ("<disk>.changes", see ChangedAreaLoader).
 */
public class VddkSession
{
	private final String host;
	private final File datastore;

	public VddkSession(String host) throws VddkException
	{
		String folder = System.getProperty("com.ixdaria.afc.vmware.vddk.datastore");
		if (folder == null || !new File(folder).isDirectory())
			throw new VddkException("No datastore of host \"" + host + "\" (com.ixdaria.afc.vmware.vddk.datastore=" + folder + ")");
		this.host = host;
		this.datastore = new File(folder);
	}

	public String getHost()
	{
		return host;
	}

	/** The disk at path (a VM folder, or the disk's own path when name is empty) in the datastore. */
	public File getDiskFile(String path, String name)
	{
		return name == null || "".equals(name) ? new File(datastore, path) : new File(new File(datastore, path), name);
	}

	/** The virtual machines of the host: the folders of the datastore, by name. */
	public ArrayList<String> listVms() throws VddkException
	{
		String[] names = datastore.list((d, n) -> new File(d, n).isDirectory());
		if (names == null) throw new VddkException("No datastore of host \"" + host + "\"");
		Arrays.sort(names);
		return new ArrayList<String>(Arrays.asList(names));
	}

	/**
	 * Takes a snapshot of a VM (a vSphere task on the host): its disks as they are now, copied to
	 * "<VM>/.snapshot/" (read as "<VM>/.snapshot/<disk>"). False when the VM has one already.
	 */
	public boolean createSnapshot(String vm) throws VddkException
	{
		File snapshot = new File(new File(datastore, vm), ".snapshot");
		if (snapshot.exists())
			return false;
		snapshot.mkdirs();
		try
		{
			for (String disk : listDisks(vm))
				java.nio.file.Files.copy(new File(new File(datastore, vm), disk).toPath(), new File(snapshot, disk).toPath());
		}
		catch (java.io.IOException e)
		{
			throw new VddkException("Snapshot of VM \"" + vm + "\" failed: " + e.getMessage());
		}
		return true;
	}

	/** Removes the snapshot of a VM: false when it has none or it cannot be removed. */
	public boolean removeSnapshot(String vm)
	{
		File snapshot = new File(new File(datastore, vm), ".snapshot");
		File[] files = snapshot.listFiles();
		if (files == null)
			return false;
		for (File f : files)
			f.delete();
		return snapshot.delete();
	}

	/** A running VM holds the lock of its configuration ("<VM>/<VM>.vmx.lck"). */
	public boolean isPoweredOn(String vm)
	{
		return new File(new File(datastore, vm), vm + ".vmx.lck").exists();
	}

	/** The disks of a VM: its "*.vmdk" files, by name. */
	public ArrayList<String> listDisks(String vm) throws VddkException
	{
		String[] names = new File(datastore, vm).list((d, n) -> n.endsWith(".vmdk"));
		if (names == null) throw new VddkException("VM \"" + vm + "\" not found on host \"" + host + "\"");
		Arrays.sort(names);
		return new ArrayList<String>(Arrays.asList(names));
	}
}
