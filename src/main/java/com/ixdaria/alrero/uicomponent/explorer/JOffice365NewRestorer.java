/*
 * Shows the items of one Office 365 backup folder in a paged restore table, and reports what is
 * selected for restore. loadData resets the paging fields, starts a background load of page 1 and
 * rebuilds the column layout for the folder type. onScrolled requests the next page into the same
 * list once the view nears its end. The loader thread and the scroll handler share items,
 * pageNumber, hasMore and scrollRatio, and the identity of items tells a current load from a stale
 * one. Selection changes reduce the restore set's state for the root node to 0–3 for the listener.
 * For Teams chat and channel views they also copy check states onto the current folder's linked
 * node.
 */
package com.ixdaria.alrero.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.restore.RestoreContext;
import com.ixdaria.AlreRo.uicomponent.explorer.JFileTreeRestorer;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.cloud.office365.exchange.Constant;
import com.ixdaria.afc.ui.GrayedIcon;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.UiConstants;
import com.ixdaria.alrero.AppConfig;
import com.ixdaria.alrero.MessageRegistry;
import com.ixdaria.alrero.Office365Utils;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.JRunningPanel;
import com.ixdaria.obx.core.backup.office365.Office365Checks;
import com.ixdaria.obx.core.profile.BackupProfile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.AdjustmentEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumnModel;

/**
 * itemTable, tableColumns, columnNames, currentFolder, restorerType, treeRestorer and rootNode are
 * not declared here, so they come from the superclass. The constructor relies on them being built
 * before initialize runs.
 */
public class JOffice365NewRestorer extends JRestoreOffice365TreeItemPanel
{
	/**
	 * Receives folder changes and selection states; when null, loadData and both selection methods
	 * skip all reporting.
	 */
	private RestoreCallback listener;
	
	/**
	 * The renderer keeps a reference back to this panel so it can read restorerType and the
	 * restore set while painting.
	 */
	private final Office365TableCellRenderer cellRenderer = new Office365TableCellRenderer(this);
	private JRunningPanel runningPanel;
	
	/**
	 * Number of items asked for per page, both from loadPage and from the Teams file listing.
	 */
	private final int pageSize = 50;
	/**
	 * (int)(0.4 * 50) = 20 rows; scrollRatio is derived from it after each load.
	 */
	private final int pageThreshold = (int)(0.4 * (double)pageSize);
	/**
	 * One-based page counter; resetState sets it to 1 and onScrolled advances it before each
	 * further request.
	 */
	protected int pageNumber = 1;
	/**
	 * Holds every row loaded so far across pages for the current folder. resetState swaps in a new
	 * list rather than clearing this one, so a load still running for the old folder sees a
	 * different list and drops its result.
	 */
	protected ArrayList items = new ArrayList();
	/**
	 * Starts true so the first page is always requested; each finished load sets it from the sign
	 * of its result.
	 */
	protected boolean hasMore = true;
	/**
	 * Scroll maximum at the last page request; a new request waits until the maximum changes, that
	 * is, until the earlier page has grown the table.
	 */
	protected int lastScrollMax = 0;
	/**
	 * True only until the first scroll event has been handled, so that event can never start a
	 * load; resetState does not set it back.
	 */
	protected boolean skipScroll = true;
	/**
	 * Fraction of the scroll range at which the next page is requested. It stays 0 until a load
	 * returns more than pageThreshold rows, and resetState does not reset it, so a newly opened
	 * folder starts with the previous folder's ratio.
	 */
	protected double scrollRatio = 0;
	
	/**
	 * Loaded from the classpath once per class; renderActionIcon puts one of these two icons on
	 * the shared icon label.
	 */
	protected static final Icon DOWNLOAD_ICON = new ImageIcon(JOffice365NewRestorer.class.getResource("/images/rcmdsrc_Download_18.png"));
	protected static final Icon PREVIEW_ICON = new ImageIcon(JOffice365NewRestorer.class.getResource("/images/rcmdsrc_Preview_18.png"));
	
	/**
	 * Runs initialize after the superclass constructor, so the table, scroll pane and column
	 * arrays it configures already exist.
	 */
	public JOffice365NewRestorer(AppFrame frame, RestoreContext restoreOption, Office365RestorerType type, Color color)
	{
		super(frame, restoreOption, type, color);
		
		initialize();
	}
	
	protected void initialize()
	{
		// configureTable has to run before refreshHeaders: it fills tableColumns, and
		// updateColumnHeaders removes tableColumns[4] from the model.
		runningPanel = new JRunningPanel(ownerFrame);
		configureTable();
		refreshHeaders();
	}
	
	private void configureTable()
	{
		// Column 0 holds the check box and column 5 the action icon, so both get a fixed width;
		// columns 1–4 only get preferred widths and share the rest.
		itemTable.getColumnModel().getColumn(0).setMinWidth(20);
		itemTable.getColumnModel().getColumn(0).setMaxWidth(20);
		itemTable.getColumnModel().getColumn(1).setPreferredWidth(200);
		itemTable.getColumnModel().getColumn(2).setPreferredWidth(150);
		itemTable.getColumnModel().getColumn(3).setPreferredWidth(150);
		itemTable.getColumnModel().getColumn(4).setPreferredWidth(100);
		itemTable.getColumnModel().getColumn(5).setMinWidth(30);
		itemTable.getColumnModel().getColumn(5).setMaxWidth(30);
		itemTable.setFont(UiConstants.defaultFont);
		itemTable.setShowHorizontalLines(false);
		itemTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		itemTable.setItemRenderer(getCellRenderer());
		itemTable.setRowHeight(18);
		jItemTablePanel.add(itemTable.getTableHeader(), BorderLayout.NORTH);
		itemScrollPane.getViewport().setBackground(Color.WHITE);
		
		// Keeps a handle on every original TableColumn, because updateTableColumns removes columns
		// per folder type and later adds all of them back from this array. It needs tableColumns
		// to have at least columnNames.length slots and the model to have that many columns.
		TableColumnModel cm = itemTable.getColumnModel();
		for (int i = 0; i < columnNames.length; i++)
		{
			tableColumns[i] = cm.getColumn(i);
		}
	}
	
	public void refreshHeaders()
	{
		updateColumnHeaders();
	}
	
	/**
	 * Works only while the model has exactly columnNames.length columns. After this method has
	 * removed a column, a second call returns at the guard unless updateTableColumns has put the
	 * columns back in the meantime.
	 */
	public void updateColumnHeaders()
	{
		if (columnNames == null || columnNames.length <= 0 ||
			columnNames.length != itemTable.getColumnModel().getColumnCount())
		{
			return;
		}
		// Indexes 0–4 get labels and the loop stops at 5. The first pass removes tableColumns[4].
		// After that, model index 4 is the column that was at index 5, so the empty label set at i
		// == 4 lands on the action column.
		for (int i = 0; i < columnNames.length; i++)
		{
			String colName = null;
			if (i == 0)
			{
				colName = "";
			}
			else if (i == 1)
			{
				colName = UiMessages.messages.getMessage("NAME");
			}
			else if (i == 2)
			{
				colName = UiMessages.messages.getMessage("DATE_MODIFIED");
			}
			else if (i == 3)
			{
				colName = UiMessages.messages.getMessage("SIZE");
			}
			else if (i == 4)
			{
				colName = "";
			}
			else
			{
				break;
			}
			columnNames[i] = colName;
			itemTable.getColumnModel().getColumn(i).setHeaderValue(columnNames[i]);
			itemTable.getColumnModel().removeColumn(tableColumns[4]);
		}
		itemTable.getTableHeader().repaint();
	}
	
	public void setListener(RestoreCallback listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Does nothing when no restore set exists yet or the path is null; otherwise the tree restorer
	 * selects the node for the virtual path.
	 */
	public void selectPath(String virtualPath) throws Exception
	{
		RestoreSet restoreSet = restoreOption.getRestoreSet();
		if (restoreSet == null || virtualPath == null)
		{
			return;
		}
		treeRestorer.selectPath(virtualPath);
	}
	
	/**
	 * Order matters here: the listener hears of the folder first, then currentFolder is set and
	 * Teams check states are synced, then paging is reset before the new load. The cast throws
	 * ClassCastException for anything but an Office365Folder, and a null obj gives a null folder.
	 * With a null folder the directory is not set, no rows are loaded and updateTableColumns
	 * returns at its type check.
	 */
	@Override
	public void loadData(Object obj, BackupProfile profile)
	{
		if (listener != null)
		{
			listener.onFolderChanged(obj);
		}
		
		currentFolder = (Office365Folder) obj;
		syncTeamsState();
		
		if (currentFolder != null)
		{
			// profile must be non-null whenever a folder is given.
			profile.setDirectory(getDirectory());
		}
		
		// Reset state before reloading
		resetState();
		// Returns at once; the table is filled later by the loader thread, so nothing after this
		// line can expect rows to be present.
		reloadTable(profile);
		updateTableColumns(obj);
		
		if (restorerType.equals(Office365RestorerType.TEAMS_CHAT) || restorerType.equals(Office365RestorerType.TEAMS_CHANNEL))
		{
			loadTeamsContent(currentFolder, profile);
		}
	}
	
	/**
	 * The state is worked out from rootNode's restore file, so it describes the root of this view
	 * and not the folder being shown. For example, selected and partial gives 3, and partial but
	 * not selected gives 2.
	 */
	@Override
	public void updateSelectionState()
	{
		if (listener != null)
		{
			// 0 none, 1 selected, 2 partial, 3 selected and partial
			int selectionState = 0;
			
			// If an IOException is thrown, it is logged, and the state reached so far is still
			// reported: 0 if the first check failed, 1 if only the partial check failed.
			try
			{
				RestoreSet restoreSet = restoreOption.getRestoreSet();
				if (restoreSet != null)
				{
					//  Update selection state
					RestoreFile rf = rootNode.getRestoreFile();
					if (restoreSet.isSelected(rf))
					{
						selectionState = 1;
						if (restoreSet.isPartial(rf))
						{
							selectionState = 3;
						}
					}
					else if (restoreSet.isPartial(rf))
					{
						selectionState = 2;
					}
				}
			}
			catch (IOException ex)
			{
				Logger.getLogger(JOffice365NewRestorer.class.getName()).log(Level.SEVERE, null, ex);
			}
			
			listener.onSelectionStateChanged(selectionState);
			
			// For Teams views the current folder's check state is also pushed to its linked node
			// and the view is refreshed.
			if (currentFolder != null && (restorerType.equals(Office365RestorerType.TEAMS_CHAT) || restorerType.equals(Office365RestorerType.TEAMS_CHANNEL)))
			{
				applySelectionState();
				
				refreshView();
			}
		}
	}
	
	/**
	 * Same guard and steps as the Teams branch of updateSelectionState, run from loadData whether
	 * or not a listener is set.
	 */
	private void syncTeamsState()
	{
		if (currentFolder != null && (restorerType.equals(Office365RestorerType.TEAMS_CHAT) || restorerType.equals(Office365RestorerType.TEAMS_CHANNEL)))
		{
			applySelectionState();
			refreshView();
		}
	}
	
	/**
	 * Needs a non-null currentFolder with a linked node. Check state 0 clears the linked node, and
	 * 1 marks it and selects its path in the tree. Any other value, such as 2 or 3, leaves the
	 * linked node as it is.
	 */
	private void applySelectionState()
	{
		if (currentFolder.getCheckState() == 0)
		{
			currentFolder.getLinkedNode().setCheckState(0);
			currentFolder.getLinkedNode().setSelectionState(0);
		}
		else if (currentFolder.getCheckState() == 1)
		{
			currentFolder.getLinkedNode().setSelectionState(1);
			currentFolder.getLinkedNode().setCheckState(1);
			try
			{
				selectPath(currentFolder.getLinkedNode().getPath());
			}
			catch (Exception ex)
			{
				// selectPath declares a checked exception; pass it on unchecked
				throw new RuntimeException(ex);
			}
		}
	}
	
	/**
	 * The superclass update runs first so that the restore set already holds the change before the
	 * 0–3 state below is read from it; the encoding is the same as in updateSelectionState.
	 */
	@Override
	protected void updateSelection()
	{
		super.updateSelection();
		
		if (listener != null)
		{
			int selectionState = 0; // set selection to none
			try
			{
				RestoreSet restoreSet = restoreOption.getRestoreSet();
				if (restoreSet != null)
				{
					//  Update selection state
					RestoreFile rf = rootNode.getRestoreFile();
					if (restoreSet.isSelected(rf))
					{
						selectionState = 1;
						if (restoreSet.isPartial(rf))
						{
							selectionState = 3;
						}
					}
					else if (restoreSet.isPartial(rf))
					{
						selectionState = 2;
					}
				}
			}
			catch (IOException ex)
			{
				Logger.getLogger(JOffice365NewRestorer.class.getName()).log(Level.SEVERE, null, ex);
			}
			listener.onSelectionStateChanged(selectionState);
			
			if (restorerType.equals(Office365RestorerType.TEAMS_CHAT) || restorerType.equals(Office365RestorerType.TEAMS_CHANNEL))
			{
				syncParentSelection();
			}
		}
	}
	
	/**
	 * Copies the parent folder's restore-set state onto the current folder's linked node; without
	 * a parent, only the view is refreshed.
	 */
	private void syncParentSelection()
	{
		Office365Folder parent = currentFolder.getParentFolder();
		if (parent != null)
		{
			updateItemSelection(parent);
		}
		refreshView();
	}
	
	/**
	 * The state is read for the given folder's restore file but written to currentFolder's linked
	 * node. The values are 1 selected, 3 selected and partial, 2 partial only and 0 neither, the
	 * same encoding the listener gets.
	 */
	private void updateItemSelection(Office365Folder folder) 
	{
		RestoreFile rf = folder.getRestoreFile();
		try
		{
			//  Update selection state
			RestoreSet restoreSet = getRestoreSet();
			if (restoreSet.isSelected(rf))
			{
				currentFolder.getLinkedNode().setCheckState(1);
				if (restoreSet.isPartial(rf))
				{
					currentFolder.getLinkedNode().setCheckState(3);
				}
			}
			else if (restoreSet.isPartial(rf))
			{
				currentFolder.getLinkedNode().setCheckState(2);
			}
			else
			{
				currentFolder.getLinkedNode().setCheckState(0);
			}
		}
		catch (IOException ex)
		{
			Logger.getLogger(JOffice365NewRestorer.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	/**
	 * Must run before reloadTable: it puts pageNumber back to 1 and gives the next load a fresh
	 * list, so rows of the old folder are not appended to.
	 */
	public void resetState()
	{
		pageNumber = 1;
		items = new ArrayList();
		hasMore = true;
		itemScrollPane.getVerticalScrollBar().setValue(0);
		lastScrollMax = 0;
	}
	
	/**
	 * Loads pageNumber as it stands, which is page 1 right after resetState.
	 */
	private void reloadTable(BackupProfile profile)
	{
		loadPageAsync(pageNumber, profile);
	}
	
	/**
	 * loadCompleted stays false until a load finishes without being discarded. The pageNumber
	 * parameter hides the field, so the thread uses the number it was given even if onScrolled
	 * advances the field meanwhile.
	 */
	protected void loadPageAsync(int pageNumber, BackupProfile
								 profile)
	{
		loadCompleted = false;
		
		if (runningPanel == null)
		{
			runningPanel = new JRunningPanel(ownerFrame);
		}
		
		// The folder and list this load is for; loadData puts a new list in items, which marks a
		// load still running for the folder left as stale.
		final Office365Folder currentFolder = this.currentFolder;
		final ArrayList items = this.items;
		
		// Start asynchronous loading
		new Thread("[JOffice365NewRestorer.reloadTable]")
		{
			@Override
			public void run()
			{
				// Each load shows its own running panel and hides it in the finally block, so it
				// is hidden even when the load throws.
				JRunningPanel runningPanel = new JRunningPanel(ownerFrame);
				
				try
				{
					runningPanel.showRunning();
					int result = 0;
					
					// Non-Teams folders fill the captured list through loadPage, using the
					// one-based page number.
					if (currentFolder != null 
						&& !(restorerType == Office365RestorerType.TEAMS_CHAT) 
						&& !(restorerType == Office365RestorerType.TEAMS_CHANNEL))
					{
						result = currentFolder.loadPage(items, pageNumber, pageSize, profile);
					}
					else if (currentFolder != null 
							 && (restorerType == Office365RestorerType.TEAMS_CHAT || restorerType == Office365RestorerType.TEAMS_CHANNEL))
					{
						List list = new ArrayList();
						try
						{
							// The listing works on a clone of the folder's restore file with
							// "/Files" appended to its paths, so the folder's own restore file
							// keeps its paths. The virtual path is extended only when it is
							// non-empty; the full path is always extended.
							Office365Folder folderNode = currentFolder;
							RestoreFile restoreFile = currentFolder.getRestoreFile();
							RestoreFile clonedRestoreFile = restoreFile.clone();
							String oldVirtualPath = restoreFile.getVirtualPath();
							if (oldVirtualPath != null && !"".equals(oldVirtualPath))
							{
								clonedRestoreFile.setVirtualPath(oldVirtualPath + "/" + "Files");
							}
							String oldFullPath = restoreFile.getFullPath();
							clonedRestoreFile.setFullPath(oldFullPath + "/" + "Files");
							
							// listFiles takes a zero-based page index, while loadPage above gets
							// the one-based number; page 1 becomes index 0 here. The total it returns
							// is made negative while more pages follow, as loadPage reports it.
							int total = folderNode.listFiles(restoreOption.getRestoreSet(), list, clonedRestoreFile.getFullPath(), clonedRestoreFile.getVirtualPath(), (pageNumber - 1), pageSize, profile, restoreFile.getFullBackupJob());
							// Example with pageSize 50 and total 120: page 1 gives 50 < 120, so
							// the result is -120; page 3 gives 150 < 120 false, so it is 120. A
							// total of exactly 100 on page 2 gives 100, with no further page. The
							// long cast keeps the product from overflowing int.
							result = (long) pageNumber * pageSize < total ? -total : total;
							Iterator i_items = list.iterator();
							while (i_items.hasNext())
							{
								// Each listed file gets the restore file of the current folder's
								// parent, not of the current folder itself, as its parent, and is
								// then wrapped as a child node of the current folder.
								RestoreFile rf = (RestoreFile) i_items.next();
								Office365Folder parent = currentFolder.getParentFolder();
								if (parent != null)
								{
									rf.setParentRestoreFile(parent.getRestoreFile());
								}
								items.add(folderNode.createChild(rf));
							}
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					if (items != JOffice365NewRestorer.this.items)
					{
						// Another folder was opened meanwhile; its own load fills the table.
						return;
					}
					// A negative result (from loadPage or the Teams listing) means more pages follow.
					hasMore = result < 0;
					
					// The table model always gets the whole accumulated list, so after page 2 it
					// holds 100 rows and not only the newest 50.
					tableModel.setItems(items);
					
					// Moves the trigger point toward the end as rows grow: 50 rows give (50 − 20)
					// / 50 = 0.6 and 100 rows give 0.8, so the next request comes about
					// pageThreshold rows before the end. With 20 rows or fewer the ratio is left
					// unchanged.
					if (items.size() > pageThreshold)
					{
						double newScrollRatio = (items.size() - ((double) pageThreshold)) / items.size();
						scrollRatio = newScrollRatio;
					}
					loadCompleted = true;
				}
				finally
				{
					runningPanel.hideRunning();
				}
			}
		}.start();
	}
	
	/**
	 * Four conditions must all hold: more pages exist, the position is past threshold, the maximum
	 * has changed since the last request, and this is not the first scroll event. Example: maximum
	 * 900, extent 300 and ratio 0.6 give (900 − 300) × 0.6 = 360, so positions from 360 up start a
	 * load. With ratio 0 the threshold is 0 and any position qualifies.
	 */
	@Override
	protected void onScrolled(AdjustmentEvent e)
	{
		int visibleRows = itemScrollPane.getVerticalScrollBar().getModel()
			.getExtent();
		int curScrollPos = e.getValue();
		int threshold = (int)((e.getAdjustable().getMaximum() - visibleRows) * scrollRatio);
		
		if (hasMore && curScrollPos >= threshold && lastScrollMax != e.getAdjustable().getMaximum() && !skipScroll)
		{
			if (hasMore && !skipScroll)
			{
				pageNumber = pageNumber + 1;
			}
			// Builds a new profile from the current directory, encoding and virtual path for the
			// next page, rather than reusing the profile passed to loadData.
			String directory = getDirectory();
			String encoding = getEncoding();
			String virtualPath = getVirtualPath();
			BackupProfile profile = createProfile(directory, encoding, virtualPath);
			loadPageAsync(pageNumber, profile);
			
			// Recorded right after the request, so further scroll events are ignored until the new
			// page changes the maximum.
			lastScrollMax = e.getAdjustable().getMaximum();
		}
		
		// Cleared after every event, so only the very first event is skipped.
		skipScroll = false;
	}
	
	/**
	 * Returns null unless the tree restorer is a JFileTreeRestorer.
	 */
	public RestoreSet getRestoreSet()
	{
		if (!(treeRestorer instanceof JFileTreeRestorer))
		{
			return null;
		}
		return treeRestorer.getRestoreSet();
	}
	
	protected Office365TableCellRenderer getCellRenderer()
	{
		return cellRenderer;
	}
	
	/**
	 * Only acts for FileTreeNode arguments, and it reads the layout from currentFolder, which
	 * loadData has already set, rather than from nodeObj. If an earlier layout removed columns,
	 * every column is taken out and the originals are added back in order, so indexes 0–5 mean the
	 * same columns again before a branch removes some. Exchange folder types are checked before
	 * file-like and Teams restorer types, so a matching folder type always decides the layout.
	 */
	protected void updateTableColumns(Object nodeObj)
	{
		if (!(nodeObj instanceof FileTreeNode))
		{
			return;
		}
		Office365Folder node = currentFolder;
		TableColumnModel cm = itemTable.getColumnModel();
		if (cm.getColumnCount() != tableColumns.length)
		{
			while (cm.getColumnCount() != 0)
			{
				cm.removeColumn(cm.getColumn(0));
			}
			for (int i = 0; i < tableColumns.length; i++)
			{
				itemTable.addColumn(tableColumns[i]);
			}
		}
		String folderType = node.getFolderType();
		// Calendar, contact and note layouts drop the original columns 4 and 5, leaving four view
		// columns numbered 0–3.
		if (Constant.ExchangeStandardFolder.CALENDAR.name().equals(folderType))
		{
			// Calendar
			itemTable.removeColumn(tableColumns[4]);
			itemTable.removeColumn(tableColumns[5]);
			itemTable.getColumnModel().getColumn(0).setHeaderValue("");
			itemTable.getColumnModel().getColumn(1).setHeaderValue(UiMessages.messages.getMessage("SUBJECT"));
			itemTable.getColumnModel().getColumn(2).setHeaderValue(UiMessages.messages.getMessage("START_TIME"));
			itemTable.getColumnModel().getColumn(3).setHeaderValue(UiMessages.messages.getMessage("END_TIME"));
		}
		else if (Constant.ExchangeStandardFolder.CONTACTS.name().equals(folderType))
		{
			// Contact
			itemTable.removeColumn(tableColumns[4]);
			itemTable.removeColumn(tableColumns[5]);
			itemTable.getColumnModel().getColumn(0).setHeaderValue("");
			itemTable.getColumnModel().getColumn(1).setHeaderValue(UiMessages.messages.getMessage("NAME"));
			itemTable.getColumnModel().getColumn(2).setHeaderValue(UiMessages.messages.getMessage("EMAIL"));
			itemTable.getColumnModel().getColumn(3).setHeaderValue(UiMessages.messages.getMessage("SIZE"));
		}
		else if (Constant.ExchangeStandardFolder.DRAFTS.name().equals(folderType) || Constant.ExchangeStandardFolder.OUTBOX.name().equals(folderType) || Constant.ExchangeStandardFolder.SENT_ITEMS.name().equals(folderType))
		{
			// Drafts, Outbox, Sent Items
			itemTable.getColumnModel().getColumn(0).setHeaderValue("");
			itemTable.getColumnModel().getColumn(1).setHeaderValue(UiMessages.messages.getMessage("MAIL_TO"));
			itemTable.getColumnModel().getColumn(2).setHeaderValue(UiMessages.messages.getMessage("SUBJECT"));
			itemTable.getColumnModel().getColumn(3).setHeaderValue(UiMessages.messages.getMessage("SENT"));
			itemTable.getColumnModel().getColumn(4).setHeaderValue(UiMessages.messages.getMessage("SIZE"));
			itemTable.getColumnModel().getColumn(5).setHeaderValue("");
		}
		else if (Constant.ExchangeStandardFolder.DELETED_ITEMS.name().equals(folderType) || Constant.ExchangeStandardFolder.INBOX.name().equals(folderType) || Constant.ExchangeStandardFolder.JUNK_EMAIL.name().equals(folderType) || Constant.ExchangeStandardFolder.ARCHIVE_DELETED_ITEMS.name().equals(folderType))
		{
			// Deleted items, Inbox, Junk Mail
			itemTable.getColumnModel().getColumn(0).setHeaderValue("");
			itemTable.getColumnModel().getColumn(1).setHeaderValue(UiMessages.messages.getMessage("MAIL_FROM"));
			itemTable.getColumnModel().getColumn(2).setHeaderValue(UiMessages.messages.getMessage("SUBJECT"));
			itemTable.getColumnModel().getColumn(3).setHeaderValue(UiMessages.messages.getMessage("RECEIVED"));
			itemTable.getColumnModel().getColumn(4).setHeaderValue(UiMessages.messages.getMessage("SIZE"));
			itemTable.getColumnModel().getColumn(5).setHeaderValue("");
		}
		else if (Constant.ExchangeStandardFolder.NOTES.name().equals(folderType))
		{
			// Notes
			itemTable.removeColumn(tableColumns[4]);
			itemTable.removeColumn(tableColumns[5]);
			itemTable.getColumnModel().getColumn(0).setHeaderValue("");
			itemTable.getColumnModel().getColumn(1).setHeaderValue(UiMessages.messages.getMessage("SUBJECT"));
			itemTable.getColumnModel().getColumn(2).setHeaderValue(UiMessages.messages.getMessage("CREATED"));
			itemTable.getColumnModel().getColumn(3).setHeaderValue(UiMessages.messages.getMessage("SIZE"));
		}
		else if (Constant.ExchangeStandardFolder.POST.name().equals(folderType))
		{
			// Post
			itemTable.removeColumn(tableColumns[5]);
			itemTable.getColumnModel().getColumn(0).setHeaderValue("");
			itemTable.getColumnModel().getColumn(1).setHeaderValue(UiMessages.messages.getMessage("MAIL_FROM"));
			itemTable.getColumnModel().getColumn(2).setHeaderValue(UiMessages.messages.getMessage("SUBJECT"));
			itemTable.getColumnModel().getColumn(3).setHeaderValue(UiMessages.messages.getMessage("POSTED"));
			itemTable.getColumnModel().getColumn(4).setHeaderValue(UiMessages.messages.getMessage("SIZE"));
		}
		else if (Constant.ExchangeStandardFolder.TASKS.name().equals(folderType))
		{
			// Tasks
			itemTable.removeColumn(tableColumns[5]);
			itemTable.getColumnModel().getColumn(0).setHeaderValue("");
			itemTable.getColumnModel().getColumn(1).setHeaderValue(UiMessages.messages.getMessage("SUBJECT"));
			itemTable.getColumnModel().getColumn(2).setHeaderValue(UiMessages.messages.getMessage("START_DATE"));
			itemTable.getColumnModel().getColumn(3).setHeaderValue(UiMessages.messages.getMessage("DUE_DATE"));
			itemTable.getColumnModel().getColumn(4).setHeaderValue(UiMessages.messages.getMessage("SIZE"));
		}
		else if (restorerType == Office365RestorerType.ONEDRIVE || restorerType == Office365RestorerType.GROUP_SITE || restorerType == Office365RestorerType.PERSONAL_SITE || node instanceof Office365Site || Office365Utils.isFileLocation(node.getItemPath()))
		{
			itemTable.removeColumn(tableColumns[4]);
			itemTable.getColumnModel().getColumn(0).setHeaderValue("");
			itemTable.getColumnModel().getColumn(1).setHeaderValue(UiMessages.messages.getMessage("NAME"));
			itemTable.getColumnModel().getColumn(2).setHeaderValue(UiMessages.messages.getMessage("DATE_MODIFIED"));
			itemTable.getColumnModel().getColumn(3).setHeaderValue(UiMessages.messages.getMessage("SIZE"));
			itemTable.getColumnModel().getColumn(4).setHeaderValue("");
		}
		else if (restorerType == Office365RestorerType.TEAMS_CHAT)
		{
			itemTable.getColumnModel().getColumn(0).setHeaderValue("");
			itemTable.getColumnModel().getColumn(1).setHeaderValue(UiMessages.messages.getMessage("NAME"));
			itemTable.getColumnModel().getColumn(2).setHeaderValue(MessageRegistry.messages.getMessage("SHARED_ON"));
			itemTable.getColumnModel().getColumn(3).setHeaderValue(MessageRegistry.messages.getMessage("SENT_BY"));
			itemTable.getColumnModel().getColumn(4).setHeaderValue(UiMessages.messages.getMessage("SIZE"));
		}
		else if (restorerType == Office365RestorerType.TEAMS_CHANNEL)
		{
			itemTable.getColumnModel().getColumn(0).setHeaderValue("");
			itemTable.getColumnModel().getColumn(1).setHeaderValue(UiMessages.messages.getMessage("NAME"));
			itemTable.getColumnModel().getColumn(2).setHeaderValue(UiMessages.messages.getMessage("DATE_MODIFIED"));
			itemTable.getColumnModel().getColumn(3).setHeaderValue(MessageRegistry.messages.getMessage("MS365_MODIFIED_BY_HEADER"));
			itemTable.getColumnModel().getColumn(4).setHeaderValue(UiMessages.messages.getMessage("SIZE"));
		}
		else
		{
			itemTable.removeColumn(tableColumns[4]);
			if (Office365Checks.supportsPreview(node.getItemType()) || Office365Checks.supportsOpen(node.getItemType()))
			{
				itemTable.getColumnModel().getColumn(4).setHeaderValue("");
			}
			else
			{
				itemTable.removeColumn(tableColumns[5]);
			}
			itemTable.getColumnModel().getColumn(0).setHeaderValue("");
			itemTable.getColumnModel().getColumn(1).setHeaderValue(UiMessages.messages.getMessage("NAME"));
			itemTable.getColumnModel().getColumn(2).setHeaderValue(UiMessages.messages.getMessage("DATE_MODIFIED"));
			itemTable.getColumnModel().getColumn(3).setHeaderValue(UiMessages.messages.getMessage("SIZE"));
		}
		itemTable.getTableHeader().repaint();
	}
	
	/**
	 * A static nested renderer that reuses one set of shared components, such as the labels, check
	 * box and this panel itself, for every cell. Each render path must therefore set every
	 * property it relies on. The column index it receives is the view index, which shifts when
	 * updateTableColumns removes columns.
	 */
	public static class Office365TableCellRenderer extends JOffice365ExchangeOnlineRestorer.Office365ExchangeOnlineRestorerTableCellRenderer
	{
		/**
		 * One label shared by every action-icon cell; renderActionIcon sets it up again on each
		 * call.
		 */
		JIxdariaTextLabel iconLabel = new JIxdariaTextLabel();
		final JOffice365NewRestorer restorer;
		
		protected Office365TableCellRenderer(JOffice365NewRestorer restorer)
		{
			this.restorer = restorer;
		}
		
		/**
		 * Sites get a fixed five-column layout with the action icon at view index 4. Every other
		 * value goes to renderFolderCell.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean isFocused, int row, int column)
		{
			JComponent component = null;
			
			if (value instanceof Office365Site)
			{
				Font tableFont = (table == null) ? UiConstants.defaultFont : table.getFont();
				switch (column)
				{
					case 0: // Column 0: Check Box
						component = renderCheckboxCell((FileTreeNode) value);
						break;
					
					case 1: // Column 1: Name
						component = renderFileCell((FileTreeNode) value, tableFont, false, isFocused);
						break;
					
					case 2: // Column 2: Modified
						component = renderModifiedCell((FileTreeNode) value, tableFont);
						break;
					
					case 3: // Column 3: Size
						component = renderSizeCell((FileTreeNode) value, tableFont);
						break;
					
					case 4: // Column 4: Action icon
						component = renderActionIcon((Office365Folder) value);
						break;
				}
				// Any other column, or a render method returning null, gives a blank label whose
				// tooltip is cleared so no earlier cell's tooltip shows.
				if (component == null)
				{
					textLabel.setText("");
					textLabel.setToolTipText(""); // reset to have no tooltip text
					component = textLabel;
				}
				return component;
			}
			
			return renderFolderCell(table, value, isSelected, isFocused, row, column);
		}
		
		/**
		 * Each column's content depends first on the Exchange folder type and then on the restorer
		 * type, in the same order updateTableColumns uses. This keeps the cells in line with the
		 * headers it sets, for example recipients under MAIL_TO and sender under MAIL_FROM.
		 */
		public Component renderFolderCell(JTable table, Object value, boolean isSelected, boolean isFocused, int row, int column)
		{
			JComponent component = null;
			
			if (value instanceof Office365Folder)
			{
				Office365Folder folder = (Office365Folder) value;
				String folderType = folder.getFolderType();
				Font tableFont = (table == null) ? UiConstants.defaultFont : table.getFont();
				switch (column)
				{
					case 0: // Column 0: Check Box
						component = renderCheckboxCell((FileTreeNode) value);
						break;
					
					case 1: // Column 1: Name
						if (Constant.ExchangeStandardFolder.CALENDAR.name().equals(folderType))
						{
							component = renderTextCell((FileTreeNode) value, tableFont, isFocused, getSubject(folder));
						}
						else if (Constant.ExchangeStandardFolder.CONTACTS.name().equals(folderType) || Constant.ExchangeStandardFolder.TASKS.name().equals(folderType) || Constant.ExchangeStandardFolder.NOTES.name().equals(folderType))
						{
							component = renderTextCell((FileTreeNode) value, tableFont, isFocused, getSubject(folder));
						}
						else if (Constant.ExchangeStandardFolder.DRAFTS.name().equals(folderType) || Constant.ExchangeStandardFolder.OUTBOX.name().equals(folderType) || Constant.ExchangeStandardFolder.SENT_ITEMS.name().equals(folderType))
						{
							component = renderTextCell((FileTreeNode) value, tableFont, isFocused, getRecipients(folder));
						}
						else if (Constant.ExchangeStandardFolder.DELETED_ITEMS.name().equals(folderType) || Constant.ExchangeStandardFolder.INBOX.name().equals(folderType) ||
								 Constant.ExchangeStandardFolder.JUNK_EMAIL.name().equals(folderType) || Constant.ExchangeStandardFolder.POST.name().equals(folderType) || Constant.ExchangeStandardFolder.ARCHIVE_DELETED_ITEMS.name().equals(folderType))
						{
							component = renderTextCell((FileTreeNode) value, tableFont, isFocused, getSender(folder));
						}
						else if (restorer.restorerType == Office365RestorerType.TEAMS_CHAT || restorer.restorerType == Office365RestorerType.TEAMS_CHANNEL)
						{
							component = renderTextCell((FileTreeNode) value, tableFont, isFocused, getTeamsItemName(folder));
						}
						else
						{
							component = renderTextCell((FileTreeNode) value, tableFont, isFocused, getSubject(folder));
						}
						break;
					
					case 2:
						if (Constant.ExchangeStandardFolder.CALENDAR.name().equals(folderType))
						{
							component = renderRightAlignedText(folder, tableFont, getStartTime(folder));
						}
						else if (Constant.ExchangeStandardFolder.CONTACTS.name().equals(folderType))
						{
							component = renderLabelCell(folder, tableFont, getEmail(folder));
						}
						else if (Constant.ExchangeStandardFolder.TASKS.name().equals(folderType))
						{
							component = renderRightAlignedText(folder, tableFont, getStartDate(folder));
						}
						else if (Constant.ExchangeStandardFolder.DRAFTS.name().equals(folderType) || Constant.ExchangeStandardFolder.OUTBOX.name().equals(folderType) || Constant.ExchangeStandardFolder.SENT_ITEMS.name().equals(folderType) ||
								 Constant.ExchangeStandardFolder.DELETED_ITEMS.name().equals(folderType) || Constant.ExchangeStandardFolder.INBOX.name().equals(folderType) ||
								 Constant.ExchangeStandardFolder.JUNK_EMAIL.name().equals(folderType) || Constant.ExchangeStandardFolder.POST.name().equals(folderType) || Constant.ExchangeStandardFolder.ARCHIVE_DELETED_ITEMS.name().equals(folderType))
						{
							component = renderLabelCell(folder, tableFont, getSubject(folder));
						}
						else if (Constant.ExchangeStandardFolder.NOTES.name().equals(folderType))
						{
							component = renderRightAlignedText(folder, tableFont, getCreationTime(folder));
						}
						else if (restorer.restorerType == Office365RestorerType.TEAMS_CHAT)
						{
							component = renderRightAlignedText(folder, tableFont, getSharedOn(folder));
						}
						else if (restorer.restorerType == Office365RestorerType.TEAMS_CHANNEL)
						{
							// If reading the modified time throws, the error is printed and
							// component stays null, so the blank fallback below is shown.
							try
							{
								component = renderRightAlignedText(folder, tableFont, getModifiedTime(folder, restorer.getRestoreSet()));
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							component = renderRightAlignedText(folder, tableFont, getLastModified(folder));
						}
						break;
					
					case 3:
						if (Constant.ExchangeStandardFolder.CALENDAR.name().equals(folderType))
						{
							component = renderRightAlignedText(folder, tableFont, getEndTime(folder));
						}
						else if (Constant.ExchangeStandardFolder.CONTACTS.name().equals(folderType))
						{
							component = renderRightAlignedText(folder, tableFont, getSizeText(folder));
						}
						else if (Constant.ExchangeStandardFolder.TASKS.name().equals(folderType))
						{
							component = renderRightAlignedText(folder, tableFont, getDueDate(folder));
						}
						else if (Constant.ExchangeStandardFolder.DRAFTS.name().equals(folderType) || Constant.ExchangeStandardFolder.OUTBOX.name().equals(folderType) ||
								 Constant.ExchangeStandardFolder.SENT_ITEMS.name().equals(folderType))
						{
							component = renderRightAlignedText(folder, tableFont, getSentTime(folder));
						}
						else if (Constant.ExchangeStandardFolder.DELETED_ITEMS.name().equals(folderType) || Constant.ExchangeStandardFolder.INBOX.name().equals(folderType) || Constant.ExchangeStandardFolder.JUNK_EMAIL.name().equals(folderType) ||
								 Constant.ExchangeStandardFolder.POST.name().equals(folderType) || Constant.ExchangeStandardFolder.ARCHIVE_DELETED_ITEMS.name().equals(folderType))
						{
							component = renderRightAlignedText(folder, tableFont, getCreationTime(folder));
						}
						else if (restorer.restorerType == Office365RestorerType.TEAMS_CHAT || restorer.restorerType == Office365RestorerType.TEAMS_CHANNEL)
						{
							component = renderRightAlignedText(folder, tableFont, getAuthor(folder));
						}
						else
						{
							component = renderRightAlignedText(folder, tableFont, getSizeText(folder));
						}
						break;
					
					// For layouts that removed the original column 4, view index 4 is the action
					// column, so the last branch draws the icon there.
					case 4:
						// Mail folders and tasks show the size here
						if (Constant.ExchangeStandardFolder.DRAFTS.name().equals(folderType) || Constant.ExchangeStandardFolder.OUTBOX.name().equals(folderType) || Constant.ExchangeStandardFolder.SENT_ITEMS.name().equals(folderType)
							|| Constant.ExchangeStandardFolder.DELETED_ITEMS.name().equals(folderType) || Constant.ExchangeStandardFolder.INBOX.name().equals(folderType) || Constant.ExchangeStandardFolder.JUNK_EMAIL.name().equals(folderType)
							|| Constant.ExchangeStandardFolder.POST.name().equals(folderType) || Constant.ExchangeStandardFolder.TASKS.name().equals(folderType) || Constant.ExchangeStandardFolder.ARCHIVE_DELETED_ITEMS.name().equals(folderType))
						{
							component = renderRightAlignedText(folder, tableFont, getSizeText(folder));
						}
						else if (restorer.restorerType == Office365RestorerType.TEAMS_CHAT || restorer.restorerType == Office365RestorerType.TEAMS_CHANNEL)
						{
							component = renderRightAlignedText(folder, tableFont, getTeamsSize(folder));
						}
						else
						{
							component = renderActionIcon(folder);
						}
						
						break;
					
					case 5:
						// Mail folders and tasks show the action icon here
						if (Constant.ExchangeStandardFolder.DRAFTS.name().equals(folderType) || Constant.ExchangeStandardFolder.OUTBOX.name().equals(folderType) || Constant.ExchangeStandardFolder.SENT_ITEMS.name().equals(folderType)
							|| Constant.ExchangeStandardFolder.DELETED_ITEMS.name().equals(folderType) || Constant.ExchangeStandardFolder.INBOX.name().equals(folderType) || Constant.ExchangeStandardFolder.JUNK_EMAIL.name().equals(folderType)
							|| Constant.ExchangeStandardFolder.POST.name().equals(folderType) || Constant.ExchangeStandardFolder.TASKS.name().equals(folderType) || Constant.ExchangeStandardFolder.ARCHIVE_DELETED_ITEMS.name().equals(folderType))
						{
							component = renderActionIcon(folder);
						}
						else if (restorer.restorerType == Office365RestorerType.TEAMS_CHAT || restorer.restorerType == Office365RestorerType.TEAMS_CHANNEL)
						{
							component = renderActionIcon(folder);
						}
						else
						{
							component = renderSizeCell(folder, tableFont);
						}
						break;
					case 6:
						component = renderSizeCell(folder, tableFont);
						break;
				}
			}
			// Covers values that are not Office365Folder and column indexes not matched above.
			if (component == null)
			{
				textLabel.setText("");
				textLabel.setToolTipText(""); // reset to have no tooltip text
				component = textLabel;
			}
			return component;
		}
		
		/**
		 * The check box is kept hidden even for checkable entries, but its state and enabled flag
		 * are still set. Column 0 shows it through renderCheckboxCell. The tooltip is set on the
		 * renderer itself rather than on nameLabel.
		 */
		@Override
		protected ExplorerTreeCellRenderer renderFileCell(FileTreeNode entry, Font tableFont, boolean isSelected, boolean isFocused)
		{
			tableFont = (tableFont != null) ? tableFont : UiConstants.defaultFont;
			String name = getDisplayName(entry);
			String tooltip = getToolTip(entry);
			Icon icon = (entry != null) ? entry.getIcon() : defaultFileIcon;
			boolean disabled = isDisabled(entry);
			boolean restricted = isRestricted(entry);
			boolean checkable = (entry != null) ? entry.isCheckable() : false;
			boolean selectable = (entry != null) ? entry.isSelectable() : false;
			int checkState = (entry == null) ? 0 : entry.getCheckState();
			
			if (checkable)
			{
				dummyCheck.setVisible(false);
				jItemCheckBox.setVisible(false);
				jItemCheckBox.setCheckState(checkState);
				jItemCheckBox.setEnabled(!restricted && selectable);
			}
			else
			{
				dummyCheck.setVisible(true);
				jItemCheckBox.setVisible(false);
			}
			
			fileIconLabel.setIcon(icon);
			fileIconLabel.setEnabled(!disabled);
			// A grayed copy of the icon is used only when the config flag is on and the entry is
			// disabled.
			if (AppConfig.useGrayedDisabledIcon && disabled)
			{
				fileIconLabel.setDisabledIcon(new GrayedIcon(icon));
			}
			
			nameLabel.setFont(tableFont);
			nameLabel.setText(name);
			setToolTipText(tooltip);
			nameLabel.setEnabled(!disabled);
			
			focused = isFocused;
			
			// A null entry fails the instanceof test and gets a black name; only entries whose
			// user object is a DeletedMarker turn red.
			if (entry instanceof FileTreeNode
				&& entry.getUserObject() instanceof DeletedMarker)
			{
				nameLabel.setForeground(Color.RED);
			}
			else
			{
				nameLabel.setForeground(Color.BLACK);
			}
			
			fileIconLabel.setVisible(true);
			nameLabel.setVisible(true);
			
			return this;
		}
		
		/**
		 * Shows only the check box. The icon and name label are hidden because the same component
		 * also draws the name column. Unlike renderTextCell, this enables the box only when the
		 * entry is both unrestricted and selectable.
		 */
		protected ExplorerTreeCellRenderer renderCheckboxCell(FileTreeNode entry)
		{
			boolean checkable = (entry != null) ? entry.isCheckable() : false;
			int checkState = (entry == null) ? 0 : entry.getCheckState();
			boolean restricted = isRestricted(entry);
			boolean selectable = (entry != null) ? entry.isSelectable() : false;
			
			if (checkable)
			{
				dummyCheck.setVisible(false);
				jItemCheckBox.setVisible(true);
				jItemCheckBox.setCheckState(checkState);
				jItemCheckBox.setEnabled(!restricted && selectable);
			}
			else
			{
				dummyCheck.setVisible(true);
				jItemCheckBox.setVisible(false);
			}
			
			jItemCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
			
			fileIconLabel.setVisible(false);
			nameLabel.setVisible(false);
			
			return this;
		}
		
		/**
		 * Like renderFileCell but with caller-supplied text and the tooltip on nameLabel; here the
		 * box's enabled state depends only on the entry not being restricted.
		 */
		@Override
		protected ExplorerTreeCellRenderer renderTextCell(FileTreeNode entry, Font tableFont, boolean isFocused, String text)
		{
			tableFont = (tableFont == null) ? UiConstants.defaultFont : tableFont;
			String tooltip = getToolTip(entry);
			Icon icon = (entry == null) ? defaultFileIcon : entry.getIcon();
			boolean disabled = isDisabled(entry);
			boolean restricted = isRestricted(entry);
			boolean checkable = (entry != null) ? entry.isCheckable() : false;
			int checkState = (entry == null) ? 0 : entry.getCheckState();
			
			if (checkable)
			{
				dummyCheck.setVisible(false);
				jItemCheckBox.setVisible(false);
				jItemCheckBox.setCheckState(checkState);
				jItemCheckBox.setEnabled(!restricted);
			}
			else
			{
				dummyCheck.setVisible(true);
				jItemCheckBox.setVisible(false);
			}
			
			fileIconLabel.setIcon(icon);
			fileIconLabel.setEnabled(!disabled);
			if (AppConfig.useGrayedDisabledIcon && disabled)
			{
				fileIconLabel.setDisabledIcon(new GrayedIcon(icon));
			}
			
			nameLabel.setFont(tableFont);
			nameLabel.setText(text);
			nameLabel.setToolTipText(tooltip);
			nameLabel.setEnabled(!disabled);
			
			focused = isFocused;
			
			fileIconLabel.setVisible(true);
			nameLabel.setVisible(true);
			
			return this;
		}
		
		/**
		 * Adds a 2-pixel left inset to the label the superclass prepared.
		 */
		@Override
		protected JLabel renderLabelCell(FileTreeNode entry, Font tableFont, String text)
		{
			super.renderLabelCell(entry, tableFont, text);
			
			textLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
			
			return textLabel;
		}
		
		/**
		 * Right-aligns the text with a 2-pixel right inset. An empty string is turned into a null
		 * tooltip so that no empty tooltip appears.
		 */
		protected JLabel renderRightAlignedText(FileTreeNode entry, Font tableFont, String text)
		{
			tableFont = (tableFont == null) ? UiConstants.defaultFont : tableFont;
			textLabel.setFont(tableFont);
			textLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			textLabel.setText(text);
			textLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
			if ("".equals(text))
			{
				text = null; // set to null so that no tooltip will be shown
			}
			textLabel.setToolTipText(text);
			return textLabel;
		}
		
		/**
		 * OneDrive, file locations and Teams items get the download icon. Sites, the listed mail
		 * folders and items that support preview or open get the preview icon. In any other case
		 * the shared label keeps whatever icon it was last given.
		 */
		protected JLabel renderActionIcon(Office365Folder folder)
		{
			String folderType = folder.getFolderType();
			if (restorer.restorerType == Office365RestorerType.ONEDRIVE || Office365Utils.isFileLocation(folder.getItemPath())
				|| restorer.restorerType == Office365RestorerType.TEAMS_CHAT || restorer.restorerType == Office365RestorerType.TEAMS_CHANNEL)
			{
				iconLabel.setIcon(DOWNLOAD_ICON);
			}
			else if (restorer.restorerType == Office365RestorerType.PERSONAL_SITE
					 || restorer.restorerType == Office365RestorerType.GROUP_SITE || folder instanceof Office365Site
					 || Constant.ExchangeStandardFolder.DRAFTS.name().equals(folderType) || Constant.ExchangeStandardFolder.OUTBOX.name().equals(folderType) || Constant.ExchangeStandardFolder.SENT_ITEMS.name().equals(folderType)
					 || Constant.ExchangeStandardFolder.DELETED_ITEMS.name().equals(folderType) || Constant.ExchangeStandardFolder.INBOX.name().equals(folderType) || Constant.ExchangeStandardFolder.JUNK_EMAIL.name().equals(folderType) || Constant.ExchangeStandardFolder.ARCHIVE_DELETED_ITEMS.name().equals(folderType)
					 || Office365Checks.supportsPreview(folder.getItemType()) || Office365Checks.supportsOpen(folder.getItemType()))
			{
				iconLabel.setIcon(PREVIEW_ICON);
			}
			
			iconLabel.setEnabled(true);
			// 6-pixel left inset for the icon.
			iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
			iconLabel.setVisible(true);
			return iconLabel;
		}
	}
}
