/*
 * A split panel with a lazy tree on the left and a flat list on the right. Selecting a tree node
 * clears the list and fills it with that node's children through fillChildren, which also triggers
 * their first load. reloadTree clears the list and installs a newly built root, so a subclass's
 * buildRootNode decides everything that is shown. The static path helpers compare paths without
 * regard to case and accept either separator.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.FrameHost;
import com.ixdaria.afc.uicomponent.UiConstants;
import com.ixdaria.obc.core.profile.BackupSet;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

/**
 * An explorer: a tree of folders on the left and the contents of the chosen folder on the right.
 * A subclass builds the root node; reloadTree shows it.
 */
public abstract class JTreeExplorer extends JPanel
{
	/** The backup set whose sources the tree shows (from the screen it is shown in, or setBackupSet). */
	protected BackupSet frame;
	/**
	 * Starts with a model that has no root, so the tree stays empty until reloadTree sets one.
	 */
	protected final JTree jExplorerTree = new JTree(new DefaultTreeModel(null));
	protected final DefaultListModel<Object> contentModel = new DefaultListModel<Object>();
	protected final JList<Object> jContentList = new JList<Object>(contentModel);

	protected JTreeExplorer(FrameHost host)
	{
		// A null host leaves frame null, so subclasses must cope with having no set.
		this.frame = host == null ? null : host.getBackupSet();
		setLayout(new BorderLayout());
		jExplorerTree.setFont(getNodeFont());
		jContentList.setFont(getNodeFont());
		// Deselecting leaves no lead path and passes null, which only empties the list.
		jExplorerTree.addTreeSelectionListener(e -> showContent(e.getNewLeadSelectionPath() == null ? null : e.getNewLeadSelectionPath().getLastPathComponent()));
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(jExplorerTree), new JScrollPane(jContentList)), BorderLayout.CENTER);
	}

	protected abstract ExplorerTreeNode buildRootNode();

	/** The set the page edits (one of the profile's sets), shown from the next load. */
	public void setBackupSet(com.ixdaria.obx.cxp.cloud.BackupSet set)
	{
		// The cast throws ClassCastException when set is not a
		// com.ixdaria.obc.core.profile.BackupSet.
		frame = (BackupSet) set;
	}

	/** Shows the set's tree. */
	public void load()
	{
		reloadTree();
	}

	/** Builds the root node again and shows it (nothing when the subclass builds none). */
	public void reloadTree()
	{
		// The list is cleared first so it does not keep showing the children of a node from the
		// old root.
		contentModel.clear();
		((DefaultTreeModel) jExplorerTree.getModel()).setRoot(buildRootNode());
	}

	private void showContent(Object node)
	{
		contentModel.clear();
		if (node instanceof ExplorerTreeNode)
		{
			ArrayList contents = new ArrayList();
			((ExplorerTreeNode) node).fillChildren(contents, 0, Integer.MAX_VALUE);
			for (Object o : contents)
			{
				contentModel.addElement(o);
			}
		}
	}

	public Font getNodeFont()
	{
		return UiConstants.defaultFont;
	}

	/** Whether the tree's nodes may be chosen. */
	protected boolean isSelectable()
	{
		// Follows the panel's enabled state unless a subclass overrides it.
		return isEnabled();
	}

	/** Whether path lies below parentPath (not parentPath itself). */
	public static boolean isSubPath(String parentPath, String path)
	{
		// Example: ("a\b", "a\b") is a parent path but not a sub path, while ("a\b", "a\b\c") is
		// both.
		return isParentPath(parentPath, path) && path.length() > parentPath.length();
	}

	/**
	 * Whether path is parentPath itself or lies under it ('\' or '/' separating), ignoring case:
	 * "a\b" is a parent of "a\b\c.nsf" but not of "a\bc.nsf".
	 */
	public static boolean isParentPath(String parentPath, String path)
	{
		// The prefix test ignores case, so "A\B" counts as a parent of "a\b\c".
		if (parentPath == null || path == null || path.length() < parentPath.length()
				|| !path.regionMatches(true, 0, parentPath, 0, parentPath.length()))
		{
			return false;
		}
		// When the parent ends in a separator, no further check is needed: ("a\", "a\b") is true.
		if (path.length() == parentPath.length() || parentPath.endsWith("\\") || parentPath.endsWith("/"))
		{
			return true;
		}
		char c = path.charAt(parentPath.length());
		return c == '\\' || c == '/' || c == File.separatorChar;
	}
}
