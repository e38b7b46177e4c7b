/*
 * Base of the lazily loaded nodes of the explorer trees. The constructor fills protected fields
 * for display and behaviour, and getChildCount runs loadChildren the first time it is asked on an
 * expandable node. Everything that walks the children, such as Swing's tree, fillChildren and the
 * content list, goes through getChildCount. So the first look loads the children and later looks
 * reuse them. The text shown comes from getCellText, which subclasses override and which toString,
 * getLeaf and sortFiles all rely on.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.obc.core.profile.BackupSet;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of an explorer tree: an entry (its user object) shown by its relative path with its
 * icon. An expandable node loads its children the first time the tree asks for them.
 */
public abstract class ExplorerTreeNode extends DefaultMutableTreeNode
{
	protected BackupSet backupSet = null;
	protected Icon icon = null;
	protected String relativePath = "";
	protected boolean isDirectory = false;
	protected boolean isSelectable = false;
	protected boolean isExpandable = false;
	protected boolean isReadOnly = false;
	/** Set by a subclass once it has listed the entry's children. */
	protected boolean loaded = false;
	/**
	 * Separate from loaded, which a subclass sets; this flag only makes sure loadChildren runs
	 * once.
	 */
	private boolean childrenAdded = false;

	protected ExplorerTreeNode()
	{
	}

	protected ExplorerTreeNode(Object userObject, BackupSet backupSet, Icon icon, String relativePath, boolean isDirectory,
			boolean isSelectable, boolean isExpandable, boolean isReadOnly)
	{
		super(userObject);
		this.backupSet = backupSet;
		this.icon = icon;
		this.relativePath = relativePath;
		this.isDirectory = isDirectory;
		this.isSelectable = isSelectable;
		this.isExpandable = isExpandable;
		this.isReadOnly = isReadOnly;
	}

	/** Adds the entry's child nodes (called once, when the tree first asks for them). */
	protected abstract void loadChildren();

	protected abstract ExplorerTreeNode createChildNode(Object userObject, boolean isDirectory);

	/** Whether a filter of the backup set leaves the entry out. */
	public abstract boolean isFiltered();

	public final boolean isExpandable()
	{
		return isExpandable;
	}

	public int getChildCount()
	{
		if (!childrenAdded && isExpandable)
		{
			// Set before loadChildren runs, because DefaultMutableTreeNode.add calls
			// getChildCount. Without the early set, adding the first child would start loading
			// again.
			childrenAdded = true;
			loadChildren();
		}
		return super.getChildCount();
	}

	public boolean isLeaf()
	{
		// Only folders show an expand handle, even a folder whose listing turns out empty. A file
		// is a leaf whether or not it is expandable.
		return !isDirectory;
	}

	/**
	 * Adds nodes for at most limit of the entry's contents from index currentChildCount on, and
	 * returns how many there are in all. Here the contents are the child nodes.
	 */
	protected int fillChildren(Collection container, int currentChildCount, int limit)
	{
		int size = getChildCount();
		// Example: with 10 children, currentChildCount 4 and limit 3, children 4, 5 and 6 are
		// added and 10 is returned.
		for (int i = currentChildCount; i < size && i - currentChildCount < limit; i++)
		{
			container.add(getChildAt(i));
		}
		return size;
	}

	/** Puts the child nodes in order: folders first, then by the text shown, ignoring case. */
	public final void sortFiles()
	{
		// DefaultMutableTreeNode creates its children vector only when the first child is added,
		// so a node without children has nothing to sort.
		if (children == null)
		{
			return;
		}
		children.sort((a, b) -> {
			ExplorerTreeNode x = (ExplorerTreeNode) a;
			ExplorerTreeNode y = (ExplorerTreeNode) b;
			if (x.isDirectory != y.isDirectory)
			{
				// A folder sorts before a file, whatever their names.
				return x.isDirectory ? -1 : 1;
			}
			// String.valueOf calls toString, so names compare by cell text, or by relative path
			// where there is none. "b" and "B" tie, and "a" comes before both.
			return String.valueOf(x).compareToIgnoreCase(String.valueOf(y));
		});
	}

	/** A named attribute of the node: "path" is its relative path; any other name, the text shown. */
	public String getLeaf(String name)
	{
		// Any name other than exactly "path", null included, gives the cell text.
		return "path".equals(name) ? relativePath : getCellText();
	}

	protected String getCellText()
	{
		// By default the cell text is the relative path; subclasses override it to show their
		// entry.
		return relativePath;
	}

	/** The cell text; a node without one (no entry of its own) shows its relative path. */
	public String toString()
	{
		String text = getCellText();
		return text == null ? relativePath : text;
	}
}
