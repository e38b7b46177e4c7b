/*
 * Shows what a backup set backs up and keeps the user's edits apart from the set until they are
 * applied. create chooses the page class for the set and calls setBackupSet, which clears earlier
 * choices. For file sets, initSources and initTree fill the page. Both read and write the same
 * choices map through select and isSelected, and applySelection, called by save, replays that map
 * into the set. Subclasses that call setContentPanel replace this content, which turns initSources
 * and initTree into no-ops, and supply loadContent, which onShown runs.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.alrero.BackupManagerFactory;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.BackupSetUtil;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.SectionLabel;
import com.ixdaria.obx.core.backup.office365.Office365BackupManager;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The page where the user picks what a backup set backs up: the recommended sources of the user's
 * home (initSources) above a tree of the file system (initTree) whose check boxes select folders
 * and files. Choices are kept until applySelection writes them into the set. Pages of other set
 * types extend it and put their own content in the page (loadContent when shown).
 */
public class BackupSourcePanel extends JPanel
{
	protected final AppFrame frame;
	protected BackupSet backupSet;
	/** The copy of the set that a page of another set type edits until it saves. */
	protected BackupSet editedBackupSet;
	protected Color themeColor;
	protected Color panelBackground = Color.WHITE;

	private final SectionLabel headerLabel = new SectionLabel();
	protected final ContentContainer contentContainer = new ContentContainer();
	/** A page of another set type shows its own content (no recommended sources, no file tree). */
	private boolean ownContent;
	private final JPanel sourceListPanel = new JPanel();
	private JTree tree;
	/** Paths the user checked (true) or unchecked (false) since the set was loaded. */
	private final Map<String, Boolean> choices = new LinkedHashMap<String, Boolean>();

	/** The page's content, laid out again when a page changes what it shows. */
	protected static class ContentContainer extends JPanel
	{
		ContentContainer()
		{
			super(new BorderLayout());
		}

		public void refreshLayout()
		{
			revalidate();
			repaint();
		}
	}

	public BackupSourcePanel(AppFrame frame)
	{
		super(new BorderLayout());
		this.frame = frame;
		headerLabel.setText(UiMessages.bundle.getMessage("WHAT_TO_BACKUP"));
		contentContainer.setOpaque(false);
		sourceListPanel.setOpaque(false);
		sourceListPanel.setLayout(new BoxLayout(sourceListPanel, BoxLayout.Y_AXIS));
		contentContainer.add(sourceListPanel, BorderLayout.NORTH);
		add(headerLabel, BorderLayout.NORTH);
		add(contentContainer, BorderLayout.CENTER);
	}

	/**
	 * The source page of the set's type: a set whose sources the account's policy gives gets the
	 * policy value page; a Microsoft 365 set gets the Microsoft 365 page in the
	 * CBK Go frame (whose texts it shows) and the Exchange Online page in the others.
	 */
	public static BackupSourcePanel create(AppFrame frame, BackupSet set)
	{
		BackupSourcePanel panel;
		String type = set == null ? null : set.getType();
		// The Microsoft 365 check comes first, so such a set gets its own page even when the
		// policy supplies values for it.
		if (BackupSetUtil.isOffice365Set(set))
		{
			Office365BackupManager manager = (Office365BackupManager) BackupManagerFactory.getBackupManager(set);
			// The frame's class decides which of the two Microsoft 365 pages is used.
			panel = frame instanceof com.ixdaria.cloudbackogo.ui.JMainFrame ? new JBSetOffice365NewBuSrcPanel(frame, set, manager)
				: new Office365ExchangeSourcePanel(frame, set, manager);
		}
		else if (PolicyValuePanel.getPolicyValues(set) != null)
		{
			panel = new ValueSettingsPanel(frame);
		}
		else
		{
			// The type is matched as an exact string. Any other type, or a null set, gets the
			// plain file page.
			panel = "Lotus Notes".equals(type) || "Lotus Domino".equals(type) ? new LotusSourcePanel(frame) : new BackupSourcePanel(frame);
		}
		// Every page class receives its set through this same call, which also resets the choices
		// and the edited copy.
		panel.setBackupSet(set);
		return panel;
	}

	public void setThemeColor(Color color)
	{
		themeColor = color;
		headerLabel.setAccentColor(color);
	}

	protected void setBackupSet(BackupSet set)
	{
		backupSet = set;
		// Without this, choices made for a previous set would be applied to this one.
		choices.clear();
		applyBackupSet(set);
	}

	/** A page of another set type edits a copy of the set. */
	protected void applyBackupSet(BackupSet source)
	{
		editedBackupSet = source == null ? null : (BackupSet) source.clone();
	}

	/** Builds what a page of another set type shows (after its own components). */
	public void initContent()
	{
	}

	/** The page no longer has a set to show (it must be built again). */
	public boolean isOutdated()
	{
		return backupSet == null;
	}

	protected void setContentPanel(JPanel panel)
	{
		ownContent = true;
		// This also removes the recommended-sources list, so the subclass's panel is the only
		// content.
		contentContainer.removeAll();
		contentContainer.add(panel, BorderLayout.CENTER);
		contentContainer.revalidate();
	}

	protected void setHeaderVisible(boolean visible)
	{
		headerLabel.setVisible(visible);
	}

	/** The recommended sources of the user's home, checked when the set selects all their folders. */
	public void initSources()
	{
		if (ownContent)
		{
			return;
		}
		sourceListPanel.removeAll();
		// Only groups whose isEnabled is true are shown. A group is checked when every one of its
		// paths is selected; a group with no paths counts as checked.
		SourceGroup[] groups = {SourceGroup.desktop(), SourceGroup.documents(), SourceGroup.downloads(), SourceGroup.music(),
			SourceGroup.pictures(), SourceGroup.movies()};
		for (SourceGroup group : groups)
		{
			if (!group.isEnabled())
			{
				continue;
			}
			boolean all = true;
			for (String path : group.getPaths())
			{
				// Uses isSelected, so choices already made on this page count before the set's own
				// selection.
				all &= isSelected(path);
			}
			group.setChecked(all);
			// The listener is added after setChecked, so setting the initial state records no
			// choice. Later toggles select or unselect every path of the group.
			group.checkBox.addItemListener(e -> {
				for (String path : group.getPaths())
				{
					select(path, group.isChecked());
				}
				if (tree != null)
				{
					// The tree is repainted because its check boxes read the same choices.
					tree.repaint();
				}
			});
			sourceListPanel.add(group);
		}
	}

	/** The tree of the file system: its roots, each folder's entries read when it is expanded. */
	public void initTree()
	{
		if (ownContent)
		{
			return;
		}
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		// One node per file system root, e.g. "/" on Unix-like systems or each drive on Windows.
		for (File r : File.listRoots())
		{
			root.add(folderNode(r));
		}
		tree = new JTree(new DefaultTreeModel(root));
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.addTreeWillExpandListener(new TreeWillExpandListener()
		{
			public void treeWillExpand(TreeExpansionEvent event)
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
				File dir = (File) node.getUserObject();
				// Children are read again on every expansion, replacing the placeholder or the
				// previous listing, so the tree follows changes on disk.
				node.removeAllChildren();
				File[] files = dir.listFiles();
				// listFiles gives null for a folder it cannot read, which then shows as empty.
				if (files != null)
				{
					// Sorted by File's natural order, which compares path names.
					java.util.Arrays.sort(files);
					for (File f : files)
					{
						node.add(f.isDirectory() ? folderNode(f) : new DefaultMutableTreeNode(f, false));
					}
				}
				((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
			}

			public void treeWillCollapse(TreeExpansionEvent event)
			{
			}
		});
		// One check box is painted for every row; the renderer sets its text and checked state on
		// each call.
		final JCheckBox box = new JCheckBox();
		box.setOpaque(false);
		tree.setCellRenderer(new DefaultTreeCellRenderer()
		{
			@Override
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean exp, boolean leaf, int row, boolean focus)
			{
				Object o = ((DefaultMutableTreeNode) value).getUserObject();
				if (!(o instanceof File))
				{
					return super.getTreeCellRendererComponent(t, value, sel, exp, leaf, row, focus);
				}
				File f = (File) o;
				// A root's name is empty, so its path, such as "C:\", is shown instead.
				box.setText(f.getName().length() > 0 ? f.getName() : f.getPath());
				box.setSelected(isSelected(f.getPath()));
				return box;
			}
		});
		tree.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				// Clicks do nothing while the page is disabled. A click toggles the row's path,
				// and select then drops the choices of everything beneath it.
				if (path != null && isEnabled())
				{
					String p = ((File) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject()).getPath();
					select(p, !isSelected(p));
					tree.repaint();
				}
			}
		});
		contentContainer.add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	private static DefaultMutableTreeNode folderNode(File dir)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(dir, true);
		// The empty child only gives the folder an expand handle; treeWillExpand replaces it
		// before any children are seen.
		node.add(new DefaultMutableTreeNode());
		return node;
	}

	/** Checks or unchecks a path (and so everything below it). */
	public void select(String path, boolean selected)
	{
		// The separator is added so that choosing "/home/a" removes "/home/a/x" but not
		// "/home/ab". A root like "/" already ends with one.
		String prefix = path.endsWith(File.separator) ? path : path + File.separator;
		choices.keySet().removeIf(p -> p.startsWith(prefix));
		choices.put(path, selected);
	}

	/** Whether the path is checked: the nearest choice at or above it, else the set's selection. */
	public boolean isSelected(String path)
	{
		// Example: after select("/home/a", false), isSelected("/home/a/x/y") tries "/home/a/x/y",
		// then "/home/a/x", then finds "/home/a" and returns false. Only when no path at or above
		// has a choice does the set decide.
		for (String p = path; p != null; p = new File(p).getParent())
		{
			Boolean choice = choices.get(p);
			if (choice != null)
			{
				return choice;
			}
		}
		return backupSet != null && backupSet.isSelected(path);
	}

	/** Writes the user's choices into the set. */
	public void applySelection()
	{
		for (Map.Entry<String, Boolean> choice : choices.entrySet())
		{
			// Needs a set whenever any choice exists. select removes children chosen before their
			// parent, so any child left in the map comes after its parent. The set therefore gets
			// the parent first and the child's exception after it.
			backupSet.doUserSelect(choice.getKey(), null, choice.getValue());
		}
		// Cleared so that isSelected now reads the set, which holds these choices.
		choices.clear();
	}

	/** The page is shown: it loads its content, showing what failed, then checks what the set needs. */
	public void onShown()
	{
		try
		{
			// A failure is shown with its message, and the page still goes on to onActivated and
			// the permission check.
			loadContent();
		}
		catch (Exception e)
		{
			frame.getMessageHandler().showError(0, e.getMessage());
		}
		onActivated();
		startPermissionCheck();
	}

	protected void onActivated()
	{
	}

	/** Checks (in the background) the permissions the set's choices need; nothing for files. */
	protected void startPermissionCheck()
	{
	}

	/** Keeps the user's choices in the set: false when the page must stay open. */
	public boolean save() throws Exception
	{
		// Pages of other set types override this; the file page always lets the page close.
		applySelection();
		return true;
	}

	/** The message when the set would keep no source. */
	protected String getNoSourceMessage()
	{
		return UiMessages.bundle.getMessage("NO_BACKUP_SOURCE_SELECTED");
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		setContentEnabled(enabled);
	}

	/** Enables or disables what the page of another set type shows in it. */
	protected void setContentEnabled(boolean enable)
	{
	}

	/** Loads what the page shows (the file tree needs nothing more). */
	protected void loadContent() throws Exception
	{
	}
}
