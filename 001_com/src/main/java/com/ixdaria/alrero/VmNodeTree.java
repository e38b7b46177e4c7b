package com.ixdaria.alrero;

import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.util.Arrays;

/**
 * A node of the tree of what a VMware backup takes (the host, its machines, their disks) with the
 * trees of its children, folders first, then by name.
 */
public class VmNodeTree
{
	final VmNode l_node;
	private final VmNodeTree[] children;
	/** The set deselects the node (a machine under a selected host). */
	boolean excluded = false;

	VmNodeTree(VmNode node, VmNodeTree[] children)
	{
		this.l_node = node;
		this.children = children;
		Arrays.sort(this.children, new VmNodeTree$1(this));
	}

	public VmNode getNode()
	{
		return l_node;
	}

	public VmNodeTree[] getChildTrees()
	{
		return children;
	}

	/** A hidden item of the host (a datastore's system folder, ".sdd.sf", ".vSphere-HA"...). */
	public boolean isHidden()
	{
		return l_node != null && l_node.getLabel().startsWith(".");
	}

	public boolean isExcluded()
	{
		return excluded;
	}

	/** The file differs from its last backup: its time, size or kind changed. */
	public boolean isChanged(BackupFileLocal file, BackupFileLocal last)
	{
		return last == null || !String.valueOf(file.getLastModified()).equals(String.valueOf(last.getLastModified()))
			|| file.getFileSize() != last.getFileSize() || !String.valueOf(file.getExtType()).equals(String.valueOf(last.getExtType()));
	}

	/** The tree that follows this one when trees are chained; a host's children are in getChildTrees, none is chained. */
	public VmNodeTree getNextSibling()
	{
		return null;
	}
}
