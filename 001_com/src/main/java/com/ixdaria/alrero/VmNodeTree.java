package com.ixdaria.alrero;

import java.util.Arrays;

/**
 * A node of the tree of what a VMware backup takes (the host, its machines, their disks) with the
 * trees of its children, folders first, then by name.
 */
public class VmNodeTree
{
	final VmNode l_node;
	private final VmNodeTree[] children;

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
}
