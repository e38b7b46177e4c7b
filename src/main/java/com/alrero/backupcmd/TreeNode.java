package com.alrero.backupcmd;

/**
 * A node of a licence: the licence itself, or a module licence under it.
 */
public interface TreeNode
{
	/** The licence key (or module code) of the node. */
	String getKey();
}
