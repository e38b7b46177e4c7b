/*
 * Builds a split view with an Office365TreeRestorer tree on the left and an ItemTable on the
 * right, both working from the RestoreContext's restore set. Choosing a tree node or
 * double-clicking a folder row calls openFolder, which builds a BackupProfile for the subclass's
 * loadData; loadData fills ItemTableModel.setItems. A click in column 0 edits the restore set's
 * selected and candidate lists through toggleSelection. updateSelection then recomputes every
 * row's check state from the restore set and repaints both views.
 */
package com.ixdaria.alrero.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.restore.RestoreContext;
import com.ixdaria.AlreRo.uicomponent.explorer.ExplorerTreeNode;
import com.ixdaria.AlreRo.uicomponent.explorer.JFileTreeRestorer;
import com.ixdaria.AlreRo.uicomponent.explorer.JTreeExplorer;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obx.core.backup.office365.IOffice365Constants;
import com.ixdaria.obx.core.profile.BackupProfile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The restore browser of a Microsoft 365 backup: the tree of the backup's folders (read from the
 * restore set's index on its destination) on the left, the entries of the folder opened on the
 * right, a check box a row choosing what to restore (the restore set's selected files). A
 * subclass loads the folder's entries (loadData) and pages on scrolling (onScrolled).
 */
public abstract class JRestoreOffice365TreeItemPanel extends JPanel
{
	protected final AppFrame ownerFrame;
	protected final RestoreContext restoreOption;
	protected final Office365RestorerType restorerType;
	/**
	 * The model's column count is this array's length, so there are always six columns; null
	 * entries show as blank headers.
	 */
	protected final String[] columnNames = new String[6];
	protected final TableColumn[] tableColumns = new TableColumn[6];
	protected final ItemTableModel tableModel = new ItemTableModel();
	protected final ItemTable itemTable = new ItemTable(tableModel);
	protected final JPanel jItemTablePanel = new JPanel(new BorderLayout());
	/**
	 * The table sits inside the scroll pane, and that pane's vertical scroll bar is what drives
	 * onScrolled.
	 */
	protected final JScrollPane itemScrollPane = new JScrollPane(jItemTablePanel);
	protected final Office365TreeRestorer treeRestorer;
	/** The whole backup (its top entry), whose selection state the listener hears. */
	protected final FileTreeNode rootNode;
	protected Office365Folder currentFolder;
	protected volatile boolean loadCompleted = false;

	protected JRestoreOffice365TreeItemPanel(AppFrame frame, RestoreContext restoreOption, Office365RestorerType type, Color color)
	{
		super(new BorderLayout());
		this.ownerFrame = frame;
		this.restoreOption = restoreOption;
		this.restorerType = type;
		setBackground(color);
		jItemTablePanel.add(itemTable, BorderLayout.CENTER);
		// The tree is reloaded before topFile is read, so rootNode is built from whatever top
		// entry that reload recorded.
		treeRestorer = new Office365TreeRestorer(this, frame, restoreOption);
		treeRestorer.reloadTree();
		RestoreFile top = treeRestorer.topFile;
		// With no top entry, a new RestoreFile holding only the root path from IOffice365Constants
		// is used, so rootNode always has a file and a path.
		if (top == null)
		{
			top = new RestoreFile();
			top.setFullPath(IOffice365Constants.OFFICE365_ROOT);
		}
		rootNode = new Office365Folder(top, getRestoreSetOf(restoreOption), null);
		itemScrollPane.getVerticalScrollBar().addAdjustmentListener(this::onScrolled);
		itemTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int row = itemTable.rowAtPoint(e.getPoint());
				FileTreeNode node = row < 0 ? null : tableModel.getItem(row);
				if (node == null)
				{
					return;
				}
				// The column is converted to its model index, so a reordered column still acts by
				// model column 0; only checkable and selectable nodes toggle.
				if (itemTable.convertColumnIndexToModel(itemTable.columnAtPoint(e.getPoint())) == 0)
				{
					if (node.isCheckable() && node.isSelectable())
					{
						toggleSelection(node);
					}
				}
				else if (e.getClickCount() == 2 && node instanceof Office365Folder && node.getRestoreFile().isDir())
				{
					// Only a double click outside column 0 on a folder node opens it; a single
					// click there does nothing.
					openFolder((Office365Folder) node);
				}
			}
		});
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeRestorer, itemScrollPane), BorderLayout.CENTER);
	}

	private static RestoreSet getRestoreSetOf(RestoreContext context)
	{
		return context == null ? null : context.getRestoreSet();
	}

	/** Shows the entries of the folder (obj: an Office365Folder) read as the profile says. */
	public abstract void loadData(Object obj, BackupProfile profile);

	/** Pages through the folder's entries as the table is scrolled. */
	protected abstract void onScrolled(AdjustmentEvent e);

	/** Opens the folder: its entries, read from its own path. */
	protected void openFolder(Office365Folder folder)
	{
		RestoreFile rf = folder.getRestoreFile();
		// The profile carries the folder's full path, UTF-8 from getEncoding and the folder's
		// virtual path; openFolder itself does not set currentFolder.
		loadData(folder, createProfile(rf.getFullPath(), getEncoding(), rf.getVirtualPath()));
	}

	/** The restore set's selection changed elsewhere: the rows show it again. */
	public void updateSelectionState()
	{
		updateSelection();
	}

	/** The rows' check boxes show the restore set's selection again. */
	protected void updateSelection()
	{
		updateCheckStates(tableModel.rows);
		refreshView();
	}

	private void updateCheckStates(List rows)
	{
		// Without a restore set, every row keeps its current state.
		RestoreSet rs = getRestoreSetOf(restoreOption);
		if (rs == null)
		{
			return;
		}
		for (Iterator i = rows.iterator(); i.hasNext();)
		{
			FileTreeNode node = (FileTreeNode) i.next();
			RestoreFile rf = node.getRestoreFile();
			if (rf == null)
			{
				continue;
			}
			try
			{
				// Selected and partial gives 3, selected only gives 1, partial only gives 2, and
				// neither gives 0.
				boolean partial = rs.isPartial(rf);
				node.setCheckState(rs.isSelected(rf) ? (partial ? 3 : 1) : (partial ? 2 : 0));
			}
			catch (java.io.IOException e)
			{
				// A failed lookup is printed, that node keeps its previous state, and the loop
				// moves on to the next row.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks or unchecks the row's entry in the restore set: a checked entry is selected (taken
	 * out of the deselected ones); an unchecked one leaves the selection, and is deselected while
	 * a folder above it stays selected.
	 */
	protected void toggleSelection(FileTreeNode node)
	{
		RestoreSet rs = getRestoreSetOf(restoreOption);
		RestoreFile rf = node.getRestoreFile();
		if (rs == null || rf == null)
		{
			return;
		}
		// The click acts on the state shown, not on a fresh lookup: a row showing 1 or 3 is being
		// unchecked.
		boolean checked = node.getCheckState() == 1 || node.getCheckState() == 3;
		String path = rf.getFullPath();
		// Both lists first lose every entry for this path, so afterwards the path is in at most
		// one of them.
		removePath(rs.getSortedSelectedFiles(), path);
		removePath(rs.getSortedCandidateFiles(), path);
		if (checked)
		{
			// If the path still reads as selected after its own entry is gone, an entry above it
			// selects it. Example: with /A in the selected list, unchecking /A/b puts /A/b in the
			// candidate list.
			if (rs.isSelected(path))
			{
				rs.getSortedCandidateFiles().add(rf);
			}
		}
		else if (!rs.isSelected(path))
		{
			// The path is added only when nothing above already selects it, so re-checking /A/b
			// under a selected /A just leaves it out of both lists.
			rs.getSortedSelectedFiles().add(rf);
		}
		updateSelection();
	}

	private static void removePath(List files, String path)
	{
		for (Iterator i = files.iterator(); i.hasNext();)
		{
			// Every matching entry is removed, duplicates included; removing through the iterator
			// keeps the walk valid.
			if (path.equals(((RestoreFile) i.next()).getFullPath()))
			{
				i.remove();
			}
		}
	}

	protected void refreshView()
	{
		itemTable.repaint();
		treeRestorer.repaint();
	}

	/** The folder opened (its path in the backup). */
	protected String getDirectory()
	{
		return currentFolder == null ? null : currentFolder.getPath();
	}

	/** The index keeps its paths in UTF-8. */
	protected String getEncoding()
	{
		return "UTF-8";
	}

	protected String getVirtualPath()
	{
		return currentFolder == null || currentFolder.getRestoreFile() == null ? null : currentFolder.getRestoreFile().getVirtualPath();
	}

	protected BackupProfile createProfile(String directory, String encoding, String virtualPath)
	{
		return new BackupProfile(directory, encoding, virtualPath);
	}

	/** A Teams chat or channel opened in the table is also shown in the tree. */
	protected void loadTeamsContent(Office365Folder folder, BackupProfile profile)
	{
		if (folder != null && folder.getPath() != null)
		{
			treeRestorer.selectPath(folder.getPath());
		}
	}

	/** The table of the folder's entries; every cell's value is its row's node. */
	public static class ItemTable extends JTable
	{
		ItemTable(AbstractTableModel model)
		{
			super(model);
		}

		public void setItemRenderer(TableCellRenderer renderer)
		{
			// The model does not override getColumnClass, so every column is of class Object and
			// this one renderer draws every cell, receiving the row's FileTreeNode as its value.
			setDefaultRenderer(Object.class, renderer);
		}
	}

	public class ItemTableModel extends AbstractTableModel
	{
		private List rows = new ArrayList();

		/** Shows the nodes (from any thread), their check boxes as the restore set selects them. */
		public void setItems(List items)
		{
			// The copy keeps the rows apart from the caller's list, and its check states are
			// computed on the calling thread before the swap.
			List copy = new ArrayList(items);
			updateCheckStates(copy);
			// The rows field is replaced, and the table notified, only on the event thread, where
			// Swing reads the model; a call made on that thread runs at once.
			Runnable r = () -> {
				rows = copy;
				fireTableDataChanged();
			};
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else
				SwingUtilities.invokeLater(r);
		}

		public FileTreeNode getItem(int row)
		{
			// A row at or past the end gives null; callers must not pass a negative row.
			return row < rows.size() ? (FileTreeNode) rows.get(row) : null;
		}

		public int getRowCount()
		{
			return rows.size();
		}

		public int getColumnCount()
		{
			return columnNames.length;
		}

		@Override
		public String getColumnName(int column)
		{
			return columnNames[column] == null ? "" : columnNames[column];
		}

		public Object getValueAt(int row, int column)
		{
			return getItem(row);
		}
	}

	/** The tree of the backup's folders; choosing one opens it in the table. */
	protected static class Office365TreeRestorer extends JFileTreeRestorer
	{
		private final JRestoreOffice365TreeItemPanel panel;
		/** The first of the backup's top entries (its source; for a Microsoft 365 set "Office 365"). */
		RestoreFile topFile;
		/**
		 * True while selectPath changes the selection, so that the listener ignores the change.
		 */
		private boolean selecting = false;

		Office365TreeRestorer(JRestoreOffice365TreeItemPanel panel, AppFrame frame, RestoreContext context)
		{
			super(frame, context);
			this.panel = panel;
			jExplorerTree.addTreeSelectionListener(e -> {
				// The listener ignores changes made by selectPath, a cleared selection, and nodes
				// whose user object is not a RestoreFile.
				Object node = e.getNewLeadSelectionPath() == null ? null : e.getNewLeadSelectionPath().getLastPathComponent();
				if (selecting || !(node instanceof DefaultMutableTreeNode)
					|| !(((DefaultMutableTreeNode) node).getUserObject() instanceof RestoreFile))
				{
					return;
				}
				Object parent = ((DefaultMutableTreeNode) node).getParent();
				Object parentFile = parent instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) parent).getUserObject() : null;
				// Only one parent level is rebuilt: the parent gets a new Office365Folder whose
				// own parent is null, and every selection creates new node objects.
				Office365Folder parentFolder = parentFile instanceof RestoreFile ? new Office365Folder((RestoreFile) parentFile, getRestoreSet(), null) : null;
				panel.openFolder(new Office365Folder((RestoreFile) ((DefaultMutableTreeNode) node).getUserObject(), getRestoreSet(), parentFolder));
			});
		}

		public RestoreSet getRestoreSet()
		{
			return getCurrentRestoreSet();
		}

		@Override
		protected ExplorerTreeNode buildRootNode()
		{
			// topFile is cleared before the root files are listed, so each rebuild records its
			// first file afresh.
			treeRoot = createFileNode(null, getCurrentRestoreSet(), getRootIcon(), getRootLabel(), true, false, false);
			topFile = null;
			Collection files = listRootFiles();
			if (files != null)
			{
				for (Object f : files)
				{
					addRootFile((RestoreFile) f);
				}
			}
			return treeRoot;
		}

		@Override
		protected void addFileNode(RestoreFile file)
		{
			// The first file added becomes topFile; later files only add tree nodes under the
			// root.
			if (topFile == null)
			{
				topFile = file;
			}
			treeRoot.add(createFileNode(file, getCurrentRestoreSet(), null, file.getFullPath(), file.isDir(), true, file.isDir()));
		}

		/** Selects the tree's node of the path, opening the folders above it (no folder is opened in the table). */
		public void selectPath(String path)
		{
			// The walk starts at the model root and goes only through children already in the tree
			// model.
			Object node = jExplorerTree.getModel().getRoot();
			if (node == null || path == null)
			{
				return;
			}
			TreePath treePath = new TreePath(node);
			boolean found = true;
			while (found)
			{
				found = false;
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node;
				for (int i = 0; i < parent.getChildCount(); i++)
				{
					DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
					Object file = child.getUserObject();
					// A child matches when JTreeExplorer.isParentPath accepts its path for the
					// target, and the first match wins. The walk goes deeper only while the
					// matched path is shorter than the target, so /a/b/c goes through /a and /a/b
					// and stops at /a/b/c.
					if (file instanceof RestoreFile && JTreeExplorer.isParentPath(((RestoreFile) file).getFullPath(), path))
					{
						node = child;
						treePath = treePath.pathByAddingChild(child);
						found = ((RestoreFile) file).getFullPath().length() < path.length();
						break;
					}
				}
			}
			selecting = true;
			try
			{
				jExplorerTree.setSelectionPath(treePath);
				jExplorerTree.scrollPathToVisible(treePath);
			}
			finally
			{
				// The flag is reset in finally, so a failure while selecting cannot leave the
				// listener ignoring every later click.
				selecting = false;
			}
		}
	}
}
