/*
 * Adds the restore set to ExplorerTreeNode and builds child nodes through the subclass's
 * createChildNode, keeping only RestoreFileTreeNode results. Listing goes through
 * JFileTreeRestorer.listFiles, so a node without a set, or whose listing fails, gets null.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;

import java.util.Collection;

/**
 * A node of a restore tree: a file of the restore set's backup.
 */
public abstract class RestoreTreeNode extends ExplorerTreeNode
{
	protected RestoreSet restoreSet = null;

	protected RestoreTreeNode()
	{
	}

	protected RestoreTreeNode(RestoreFile userObject, RestoreSet restoreSet)
	{
		// Starts with no backup set or icon, an empty relative path and every flag false.
		super(userObject, null, null, "", false, false, false, false);
		this.restoreSet = restoreSet;
	}

	/** Readies the node to be shown: a node that cannot be restored cannot be chosen. */
	public final void initialize()
	{
		if (!canRestore())
		{
			// initialize only ever clears selectability; a node that can restore keeps whatever
			// value it already had.
			isSelectable = false;
		}
	}

	/** Whether the node stands for a file of the backup (the tree's own nodes do not). */
	public boolean canRestore()
	{
		// A node built with the no-argument constructor has no user object, so it returns false.
		return userObject instanceof RestoreFile;
	}

	/** The node for a file below this one. */
	public final RestoreFileTreeNode createChild(RestoreFile file)
	{
		ExplorerTreeNode node = createChildNode(file, file.isDir());
		// A child of any other node type comes back as null.
		return node instanceof RestoreFileTreeNode ? (RestoreFileTreeNode) node : null;
	}

	/** The files below a folder of the backup, in the restore set's chosen backup job (all jobs when none is chosen). */
	protected final Collection getChildFiles(RestoreFile file)
	{
		return JFileTreeRestorer.listFiles(restoreSet, file);
	}
}
