package com.ixdaria.afc.vmware.attrib;

import java.util.ArrayList;

/**
 * An item of a vSphere host's inventory as a VM backup walks it: the host, a VM, a disk or a file
 * of a VM.
 */
public interface VmwareItem
{
	/** Reads the item's state from the host. */
	void load() throws Exception;

	/** Files of other backups may be attached to the item. */
	boolean isAttachable();

	/** The item's path in the inventory. */
	String getPath();

	/** Where the item stands in the tree of what is backed up; null for none. */
	String getTreePath();

	/** The path of the item's own data in the backup; null for an item without data. */
	String getRealPath();

	/** The files of the item (VmFileItem). */
	ArrayList listFiles() throws Exception;
}
