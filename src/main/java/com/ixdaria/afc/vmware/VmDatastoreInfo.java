/*
 * Keeps a datastore type string, storing null as empty, and reports VDDK as required for vsan or
 * VVOL in any letter case; for example "VSAN" gives true and "nfs" gives false.
 */
package com.ixdaria.afc.vmware;

/**
 * What a backup knows of the datastore of a VM: its value (the datastore's type), and whether the
 * VM's files on it can only be read through VDDK (a vSAN or VVol datastore has no files to copy).
 */
public class VmDatastoreInfo
{
	private final String value;

	public VmDatastoreInfo(String value)
	{
		this.value = value == null ? "" : value;
	}

	public String getValue()
	{
		return value;
	}

	public boolean isVddkRequired()
	{
		return "vsan".equalsIgnoreCase(value) || "VVOL".equalsIgnoreCase(value);
	}
}
