/*
 * Shared flags and enums of the VMware backup; the product table is taken from DebugConfig when
 * the interface is first used, and the debug flag from a system property.
 */
package com.ixdaria.afc.vmware;

/**
 * Constants of the VMware backup.
 */
public interface IConstants
{
	/**
	 * By product (BackupSetContext ordinal): a running VM is read from a snapshot, so it needs no
	 * power option (the hosted products that take a VSS snapshot).
	 */
	boolean[] L_2 = com.alrero.backupcmd.DebugConfig.vssRequired;

	/** Stack traces of failures the VM backup passes over are printed (setting "com.ixdaria.afc.vmware.debug"). */
	boolean DEBUG = Boolean.getBoolean("com.ixdaria.afc.vmware.debug");

	/** How a virtual disk is attached to its VM: raw and independent disks have no snapshot. */
	enum ConnStatusType
	{
		Normal, RawDisc, IndependentDisc
	}

	/** Kinds of backup file a VM backup writes; the name is stored as the file's extended type. */
	enum Type
	{
		/**
		 * Renaming a constant would change the name that gets stored.
		 */
		VddkFile, VddkDataFile
	}
}
