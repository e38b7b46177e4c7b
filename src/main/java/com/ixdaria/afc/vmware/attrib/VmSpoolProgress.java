/*
 * Reports how far VmFileItem.spool got with one file, naming the file by the item's inventory
 * name.
 */
package com.ixdaria.afc.vmware.attrib;

/** Progress of the spooling of a VM's file to this computer. */
public class VmSpoolProgress extends VmProgress
{
	private final String fileName;
	private final int percent;

	public VmSpoolProgress(String fileName, int percent)
	{
		this.fileName = fileName;
		// From 0 to 100 as spool computes it, with 100 for an empty file.
		this.percent = percent;
	}

	public String getFileName()
	{
		return fileName;
	}

	public int getPercent()
	{
		return percent;
	}
}
