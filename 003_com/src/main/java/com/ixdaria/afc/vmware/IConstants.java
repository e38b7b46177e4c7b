package com.ixdaria.afc.vmware;

/**
 * Constants of the VMware backup.
 */
public interface IConstants
{
	/** Kinds of backup file a VM backup writes; the name is stored as the file's extended type. */
	enum Type
	{
		VddkFile, VddkDataFile
	}
}
