/*
 * Holds the run-direct details of a VMware restore and hands them back unchanged.
 */
package com.ixdaria.obx.core.restore.vmware.rundirect;

/**
 * The run-direct session of a VMware restore: the VM it runs.
 */
public class RunDirectManager
{
	private final RunDirectInfo info;

	public RunDirectManager(RunDirectInfo info)
	{
		this.info = info;
	}

	public RunDirectInfo getRunDirectInfo()
	{
		return info;
	}
}
