/*
 * Shows a Lotus Domino or Notes backup source as a Swing tree for choosing what to back up.
 * buildRootNode picks the root path, label and top icon from the kind of backup set. It then hangs
 * one data-directory node under a root node and gives it the host frame's selected and deselected
 * source paths, trimmed to be relative to that root path. getIconFor and the inner renderer choose
 * node icons from directory, link and extension, falling back to system file icons.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.FrameHost;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.ui.FileIcons;
import com.alrero.backup.LotusBackupSetBase;
import com.alrero.backup.DominoBackupSet;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

public class JLotusTreeExplorer extends JTreeExplorer
{
	/**
	 *  Working Object
	 */
	protected LotusBackupSetBase backupSource = null;

	/**
	 *  UI Layout
	 */
	private String rootLabel = "";
	/**
	 * Set by buildRootNode before collectRelativePaths runs, since that method strips this prefix
	 * from source paths; empty until then.
	 */
	String rootPath = "";
	Icon topIcon = null;

	/**
	 * Top-level icons, also read by JLotusTreeRestorer to mark Domino versus Notes roots.
	 */
	protected final static Icon DominoIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotusDomino.gif"));
	protected final static Icon NotesIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotusNotes.gif"));

	protected final static Icon dirOpenedIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_folder-open.png"));
	/**
	 * Pairs the closed folder image with the opened one; dirLinkIcon does the same for linked
	 * folders.
	 */
	protected final static Icon dirIcon = new DualStateIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_folder.png"), dirOpenedIcon);
	protected final static Icon dirLinkOpenedIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_folderLink-open.png"));
	protected final static Icon dirLinkIcon = new DualStateIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_folderLink.png"), dirLinkOpenedIcon);
	protected final static Icon databaseIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_db.png"));
	protected final static Icon databaseLinkIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_dbLink.png"));
	protected final static Icon templateIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_template.png"));
	protected final static Icon templateAdvenceIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_template-advanced.png"));
	protected final static Icon mailboxIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/system/node_lotus_mailbox.png"));

	public JLotusTreeExplorer(FrameHost host, LotusBackupSetBase backupSource)
	{
		super(host);

		try
		{
			jExplorerTree.setRootVisible(true);
			// The renderer casts every node to LotusFileTreeNode, so only such nodes may be placed
			// in this tree.
			jExplorerTree.setCellRenderer(new LotusExplorerTreeCellRenderer());

			this.setBorder(null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// buildRootNode reads this field; when it is null the tree gets a bare root and the panel
		// is emptied and made transparent.
		this.backupSource = backupSource;
	}

	/**
	 * Merges the selected and then the deselected source paths that lie below rootPath, without
	 * removing duplicates. The match is case-sensitive and needs the backslash after rootPath, so
	 * rootPath itself is skipped. The slice at srcPathLength + 1 drops that backslash, e.g.
	 * rootPath R and entry R\mail\a.nsf give mail\a.nsf.
	 */
	private ArrayList<String> collectRelativePaths()
	{
		ArrayList<String> list = new ArrayList();
		int srcPathLength = this.rootPath.length();

		Iterator<String> ite = this.frame.getSelectedSourceList().iterator();
		while (ite.hasNext())
		{
			String fileDir = (String)ite.next();

			String rootPathInList = fileDir;

			if (rootPathInList.startsWith(this.rootPath + "\\"))
			{
				list.add(rootPathInList.substring(srcPathLength + 1));
			}
		}

		ite = this.frame.getDeselectedSources().iterator();
		while (ite.hasNext())
		{
			String fileDir = (String)ite.next();

			String rootPathInList = fileDir;

			if (rootPathInList.startsWith(this.rootPath + "\\"))
			{
				list.add(rootPathInList.substring(srcPathLength + 1));
			}
		}

		return list;
	}

	protected final ExplorerTreeNode buildRootNode()
	{
		// Root path, label and icon must be set here, before collectRelativePaths is called
		// further down. Any set that is not a DominoBackupSet is treated as Notes.
		if (this.backupSource != null)
		{
			if ((this.backupSource instanceof DominoBackupSet))
			{
				this.rootLabel = "Data";
				this.rootPath = LotusFile.DOMINO_ROOT_PATH;
				this.topIcon = DominoIcon;
			}
			else
			{
				this.rootLabel = "Data";
				this.rootPath = LotusFile.NOTES_ROOT_PATH;
				this.topIcon = NotesIcon;
			}

		}
		else
		{
			// With no backup source, the root returned below has no children and carries whatever
			// topIcon was last set.
			removeAll();
			setOpaque(false);
		}

		// The top node is labelled with the frame's type; the data directory node below it carries
		// the relative source paths.
		LotusFileTreeNode root = new LotusFileTreeNode(this, null, this.frame, this.topIcon, this.frame.getType(), true, false, true, false, null);

		if (this.backupSource == null)
		{
			return root;
		}

		LotusFile rootFName = this.backupSource.getDataDirFile();

		LotusFileTreeNode rootChild = new LotusFileTreeNode(this, rootFName, this.frame, dirIcon, this.rootLabel, true, true, true, true, collectRelativePaths());
		rootChild.sortFiles();
		root.add(rootChild);

		return root;
	}

	/**
	 * Stops at the first backup set file whose relative path equals filePath ignoring case, or for
	 * which isSubPath holds; a null list or path gives false.
	 */
	public static boolean containsFilePath(ArrayList<LotusFile> backupSetFiles, String filePath)
	{
		if ((backupSetFiles != null) && (filePath != null))
		{
			Iterator<LotusFile> ite = backupSetFiles.iterator();
			while (ite.hasNext())
			{
				LotusFile fileInBS = (LotusFile)ite.next();
				String fileInBSPath = fileInBS.getRelativeFilePath();
				if (fileInBSPath.compareToIgnoreCase(filePath) == 0)
				{
					return true;
				}
				if (isSubPath(fileInBSPath, filePath))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Directories and .nsf databases have link variants; .box and .ntf do not. Extension checks
	 * are case-sensitive, so a name ending in .NSF falls through to the system icon from
	 * FileIcons, as does any other extension.
	 */
	public static Icon getIconFor(String filePath, boolean isDir, boolean isSymLink)
	{
		Icon icon = null;
		if (isDir)
		{
			if (isSymLink)
			{
				icon = dirLinkIcon;
			}
			else
			{
				icon = dirIcon;
			}
		}
		else if (filePath.endsWith(".box"))
		{
			icon = mailboxIcon;
		}
		else if (filePath.endsWith(".nsf"))
		{
			if (isSymLink)
			{
				icon = databaseLinkIcon;
			}
			else
			{
				icon = databaseIcon;
			}
		}
		else if (filePath.endsWith(".ntf"))
		{
			icon = templateIcon;
		}

		if (icon == null)
		{
			File file = new File(filePath);
			icon = FileIcons.getFileIcon(file);
		}

		return icon;
	}

	class LotusExplorerTreeCellRenderer extends DefaultTreeCellRenderer
	{
		public LotusExplorerTreeCellRenderer()
		{
		}

		/**
		 * Lets the default renderer set text and colours, then replaces only the icon. A leaf
		 * without its own icon gets the system icon for its path entry; a non-leaf directory
		 * without one gets the look-and-feel closed folder; otherwise the node's own icon is used.
		 * A non-leaf, non-directory node without an icon keeps the icon set by super.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean cellHasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, cellHasFocus);

			LotusFileTreeNode node = (LotusFileTreeNode)value;

			if ((node.icon == null) && 
					(node.isLeaf()))
			{
				File file = new File(node.getLeaf("path"));
				this.setIcon(FileIcons.getFileIcon(file));
			}
			else if ((node.isDirectory) && (node.icon == null))
			{
				setIcon(UIManager.getIcon("Tree.closedIcon"));
			}
			else if (node.icon != null)
			{
				setIcon(node.icon);
			}

			this.setFont(getNodeFont());
			// A null border selection colour means no focus outline is drawn around the selected
			// cell.
			this.setBorderSelectionColor(null);
			return this;
		}
	}
}
