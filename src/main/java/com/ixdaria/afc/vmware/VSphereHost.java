/*
 * Extends the VDDK host with vSphere-style objects built from its session. The HostSystem,
 * Datastore and VirtualMachine references here are made locally with no server connection, and
 * their value is the host name or a path. The inventory runs from the root to a single HostItem,
 * then to one VddkVirtualMachineItem per VM the session lists. Snapshots and disk access go
 * through the same session; openVddk hands it to a VM item and closeVddk takes it back.
 */
package com.ixdaria.afc.vmware;

import com.ixdaria.afc.vmware.attrib.HostItem;
import com.ixdaria.afc.vmware.attrib.VddkVirtualMachineItem;
import com.ixdaria.afc.vmware.attrib.VirtualMachineItem;
import com.ixdaria.afc.vmware.attrib.VmAttrib;
import com.ixdaria.afc.vmware.attrib.VmwareCallback;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkSession;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A vSphere host (ESXi) whose VMs a backup takes with their snapshots: its inventory is the host
 * item, then its virtual machines, then their disks. Its datastore and its VMs' disks are reached
 * through the host's VDDK session.
 */
public class VSphereHost extends VddkVMHost
{
	private final HostSystem hostSystem;
	private VmwareCallback callback;

	public VSphereHost(VddkSession session, String user, String password, String port, String sshPort)
	{
		super(session, user, password, port, sshPort);
		// The reference's value is the session's host name, and the object gets a null server
		// connection.
		hostSystem = new HostSystem(null, createMOR("HostSystem", session.getHost()));
	}

	public static ManagedObjectReference createMOR(String type, String value)
	{
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType(type);
		mor.setVal(value);
		return mor;
	}

	public String getHostName()
	{
		return lookup("host");
	}

	public HostSystem getHostSystem()
	{
		return hostSystem;
	}

	/** Where the host's messages, prompts and progress go. */
	public VmwareCallback getCallback()
	{
		return callback;
	}

	public void setCallback(VmwareCallback callback)
	{
		this.callback = callback;
	}

	/** The host's datastore (its folder is its reference's value). */
	public Datastore getDatastore()
	{
		// The datastore reference's value is the path the session gives for an empty VM and disk
		// name, which isNfsDisconnected later tests as a folder.
		return new Datastore(null, createMOR("Datastore", getVddkSession().getDiskFile("", "").getPath()));
	}

	/** The inventory below the root: the host itself. */
	@Override
	public Collection<VmAttrib> getChildren(boolean vmOnly) throws VmwareException
	{
		ArrayList<VmAttrib> items = new ArrayList<VmAttrib>();
		items.add(new HostItem(this));
		return items;
	}

	/** The host's virtual machines, read through VDDK. */
	public Collection<VmAttrib> getVms() throws VmwareException
	{
		ArrayList<VmAttrib> vms = new ArrayList<VmAttrib>();
		try
		{
			for (String vm : getVddkSession().listVms())
				vms.add(new VddkVirtualMachineItem(this, vm));
		}
		catch (VddkException e)
		{
			throw new VmwareException(e.getMessage(), e);
		}
		return vms;
	}

	/** The VM is still on the host. */
	public void checkVm(VirtualMachine vm, String path, String displayName) throws VmwareException
	{
		// The VM's reference value is passed to the session as a VM name; the check fails when no
		// folder exists for it.
		if (!getVddkSession().getDiskFile(vm.getMOR().getVal(), "").isDirectory())
			throw new VmwareException("Virtual machine \"" + displayName + "\" (" + path + ") is not on host \"" + getHostName() + "\"");
	}

	/** The host's licence: its product; the edition is not known through VDDK. */
	public HostLicenseInfo getLicenseInfo(HostSystem hs)
	{
		// The product is the version setting, which VmContext always answers with ESX's display
		// name, and the null edition makes every edition check return false.
		return new HostLicenseInfo(lookup("version"), null);
	}

	public VSphereHost getLog()
	{
		return this;
	}

	public boolean isDebugEnabled(String category)
	{
		return isDebugEnabled();
	}

	/** Opens the VM's disks through VDDK for the backup. */
	public void openVddk(VddkVirtualMachineItem vm) throws VmwareException
	{
		// Fails once disconnect has dropped the session; otherwise the VM shares the host's
		// session rather than opening one of its own.
		if (!isConnected())
			throw new VmwareException("VDDK is not connected to host \"" + getHostName() + "\"");
		vm.setVddkSession(getVddkSession());
	}

	public void closeVddk(VddkVirtualMachineItem vm)
	{
		vm.setVddkSession(null);
	}

	/** Takes a snapshot of the VM; false when it has one already. */
	public boolean createSnapshot(VirtualMachineItem vm) throws VmwareException
	{
		try
		{
			// Snapshots are taken by VM name through the host's session, and VDDK errors are
			// rewrapped.
			return getVddkSession().createSnapshot(vm.getVmName());
		}
		catch (VddkException e)
		{
			throw new VmwareException(e.getMessage(), e);
		}
	}

	public boolean removeSnapshot(VirtualMachineItem vm)
	{
		return getVddkSession().removeSnapshot(vm.getVmName());
	}

	/** The VM's datastore is mounted from the network and the host no longer reaches it. */
	public static boolean isNfsDisconnected(HostSystem host, Datastore ds)
	{
		// No datastore counts as connected; otherwise the datastore's reference value is checked
		// as a local folder.
		return ds != null && !new File(ds.getMOR().getVal()).isDirectory();
	}
}
