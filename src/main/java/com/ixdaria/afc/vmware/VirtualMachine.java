/*
 * Pairs a VM's host with its folder; the VM's name is always the folder's last name element, so
 * renaming the folder renames the VM.
 */
package com.ixdaria.afc.vmware;

import java.io.File;

/**
 * A virtual machine on a VMware host: the folder its files are in, named after it.
 */
public class VirtualMachine
{
	private final VMHost host;
	private final File folder;

	public VirtualMachine(VMHost host, File folder)
	{
		this.host = host;
		this.folder = folder;
	}

	public VMHost getHost()
	{
		return host;
	}

	public String getName()
	{
		return folder.getName();
	}

	public File getFolder()
	{
		return folder;
	}
}
