package com.ixdaria.alrero.core.action;

import com.ixdaria.afc.vmware.VSphereHost;
import com.ixdaria.afc.vmware.attrib.VirtualMachineItem;
import com.ixdaria.obx.core.profile.VmSnapshotProfile;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.util.ArrayList;

/**
 * A VM backup that keeps a local copy of each VM: the copy's folders are prepared before the VMs
 * are backed up, and each VM is then taken from the snapshot of its copy.
 */
public interface LocalCopyBackup
{
	void prepare(VSphereHost host, String backupJob) throws Exception;

	/** The folder of the VM's copy. */
	String getVmPath(VSphereHost host, VirtualMachineItem vm) throws Exception;

	void prepareVms(ArrayList<String> vmPaths, Object options) throws Exception;

	/** The snapshot of the copy at vmPath to back up to destination. */
	VmSnapshotProfile getSnapshotProfile(AbstractDestination destination, String vmPath) throws Exception;
}
