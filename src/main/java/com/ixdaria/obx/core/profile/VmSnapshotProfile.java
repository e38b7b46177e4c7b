/*
 * Names a VM and the path of its local copy for display. toString gives only the path, while
 * getDescription gives the name, plus the path in brackets when verbose.
 */
package com.ixdaria.obx.core.profile;

/** The snapshot of a VM's local copy that a backup takes it from: the VM's name and the copy's path. */
public class VmSnapshotProfile
{
	private final String vmName;
	private final String path;

	public VmSnapshotProfile(String vmName, String path)
	{
		this.vmName = vmName;
		this.path = path;
	}

	/** The VM, with the path of its copy when verbose. */
	public String getDescription(boolean verbose)
	{
		return verbose ? vmName + " (" + path + ")" : vmName;
	}

	@Override
	public String toString()
	{
		return path;
	}
}
