/*
 * Base of the items a VM backup takes from a host. Each item holds a name that is its inventory
 * path and the parent path it is filed under, and derives its display, file and alias names from
 * them. Subclasses add children, an extended type or their own matching rule.
 */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.VmwareException;

import java.util.Collection;
import java.util.Collections;

/**
 * An item of a VMware host's inventory that a backup may take: a virtual machine (a folder) or
 * one of its files. Its name is its path in the inventory ("<host>/<VM>", "<VM>/<disk>"); in the
 * backup it is filed under its parent path.
 */
public abstract class VmAttrib
{
	private final String parentPath;
	private final String name;

	protected VmAttrib(String parentPath, String name)
	{
		this.parentPath = parentPath;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/** The last part of the name. */
	public String getDisplayName()
	{
		// Takes the text after the last slash, or the whole name when there is none because
		// lastIndexOf gives -1: "esx1/web01" gives "web01".
		return name.substring(name.lastIndexOf('/') + 1);
	}

	public String getParentPath()
	{
		return parentPath;
	}

	public String getFullPath()
	{
		return name;
	}

	/** The folder the item is filed under in the backup. */
	public String getDirAlias()
	{
		return parentPath;
	}

	public String getFilename()
	{
		return getDisplayName();
	}

	/** The name the backup shows for the item. */
	public String getFileAlias()
	{
		return getDisplayName();
	}

	public VmExtAttrib getExtAttrib()
	{
		return null;
	}

	public Collection<VmAttrib> getChildren() throws VmwareException
	{
		// A leaf has no children; the list is the immutable shared empty list.
		return Collections.emptyList();
	}

	/** Whether the item is taken, given whether it is related to the set's selection. */
	public boolean matches(boolean related)
	{
		// By default an item is taken only when it is related; disks and files override this so
		// they are always taken.
		return related;
	}
}
