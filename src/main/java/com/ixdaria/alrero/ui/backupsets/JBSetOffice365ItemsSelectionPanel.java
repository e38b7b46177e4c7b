/*
 * Lets the user tick which items under one Microsoft 365 root a set backs up. loadData fills the
 * items, through list unless setItems gave them, and rebuilds entries. open then clones the set
 * and, on the event thread, builds one check box per entry before showing the panel in the frame's
 * popup layer. apply changes only the items whose box differs from the clone, closes the panel and
 * passes the clone to the listener. cancel closes the panel and tells the listener to clear.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.afc.cloud.office365.Constant$Office365DummyFolder;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.obcs.SelectionSummary;
import com.ixdaria.obx.core.backup.file.CloseableIterator;
import com.ixdaria.obx.core.backup.office365.Office365BackupManager;
import com.ixdaria.obx.core.backup.office365.Office365Folder;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Picks the items of a section of the Microsoft 365 source page (groups, sites, public folders)
 * over the frame: one check box an item, checked as a copy of the set selects it. OK selects and
 * deselects the items in that copy and hands it to the listener; Cancel drops the choices.
 */
public class JBSetOffice365ItemsSelectionPanel extends JPanel
{
	protected final AppFrame uiContext;
	protected final Component dialogOwner;
	protected BackupSet workingSet;
	protected final SelectionSummary selectionSummary;
	protected final Office365BackupManager backupManager;
	protected final SourceSelectionListener selectionListener;
	private final String rootPath;
	private final Constant$Office365DummyFolder rootType;
	protected List<Office365Folder> items;
	/** Path of each item and the text it is shown with, in the order listed. */
	protected final Map<String, String> entries = new LinkedHashMap<String, String>();
	/**
	 * The check boxes by item path, refilled on each open and read by apply.
	 */
	protected final Map<String, JCheckBox> boxes = new LinkedHashMap<String, JCheckBox>();
	private final JPanel listPanel = new JPanel();

	protected JBSetOffice365ItemsSelectionPanel(AppFrame uiContext, Component dialogOwner, BackupSet workingSet, SelectionSummary summary,
		Office365BackupManager backupManager, SourceSelectionListener listener, String rootPath, Constant$Office365DummyFolder rootType)
	{
		super(new BorderLayout(0, 10));
		this.uiContext = uiContext;
		this.dialogOwner = dialogOwner;
		this.workingSet = workingSet;
		this.selectionSummary = summary;
		this.backupManager = backupManager;
		this.selectionListener = listener;
		this.rootPath = rootPath;
		this.rootType = rootType;
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		// The title is the root path's last part, e.g. "Groups" for "Office 365/Groups".
		add(new JLabel(rootPath.substring(rootPath.lastIndexOf('/') + 1)), BorderLayout.NORTH);
		listPanel.setOpaque(false);
		listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
		add(new JScrollPane(listPanel), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setOpaque(false);
		JButton ok = new JButton(UiMessages.instance.getMessage("OK"));
		ok.setName("ok");
		ok.addActionListener(e -> apply());
		JButton cancel = new JButton(UiMessages.instance.getMessage("CANCEL"));
		cancel.setName("cancel");
		cancel.addActionListener(e -> cancel());
		buttons.add(ok);
		buttons.add(cancel);
		add(buttons, BorderLayout.SOUTH);
	}

	/** The items as the source page listed them (null: loadData lists them). */
	public void setItems(List<Office365Folder> items)
	{
		this.items = items;
	}

	/** Lists the items (when not given) from the tenant. */
	public void loadData() throws Exception
	{
		if (items == null) {
			items = new LinkedList<Office365Folder>();
			// The listing starts from a folder object built from rootPath and rootType.
			Iterator<Office365Folder> it = list(new Office365Folder(rootPath, "", "", rootType, true));
			try {
				while (it.hasNext()) {
					items.add(it.next());
				}
			} finally {
				// The iterator may hold an open listing, so it is closed even when reading fails
				// part way through.
				if (it instanceof CloseableIterator) {
					((CloseableIterator) it).close();
				}
			}
		}
		// Entries are rebuilt from items on each call, so given items and listed items are shown
		// the same way.
		entries.clear();
		for (Office365Folder f : items) {
			entries.put(f.getPath(), f.getDisplayName());
		}
	}

	protected Iterator<Office365Folder> list(Office365Folder root) throws Exception
	{
		return backupManager.getChildFolders(root);
	}

	/** Shows the items over the frame, checked as the set selects them. */
	public void open(BackupSet set)
	{
		// The set passed in keeps its selection until the listener receives the changed clone.
		workingSet = (BackupSet) set.clone();
		// The boxes are built later on the event thread. loadData must have run before open, or no
		// boxes appear.
		SwingUtilities.invokeLater(() -> {
			listPanel.removeAll();
			boxes.clear();
			for (Map.Entry<String, String> e : entries.entrySet()) {
				JCheckBox box = new JCheckBox(e.getValue(), workingSet.isSelected(e.getKey()));
				box.setName(e.getKey());
				box.setOpaque(false);
				boxes.put(e.getKey(), box);
				listPanel.add(box);
			}
			uiContext.showInLayer(this, AppFrame.POPUP_LAYER);
		});
	}

	final void apply()
	{
		for (Map.Entry<String, JCheckBox> e : boxes.entrySet()) {
			// Only items whose box differs are touched; e.g. an item already selected and still
			// checked gets no call.
			boolean selected = workingSet.isSelected(e.getKey());
			if (e.getValue().isSelected() && !selected) {
				workingSet.doUserSelect(e.getKey());
			} else if (!e.getValue().isSelected() && selected) {
				workingSet.doUserSelect(e.getKey(), null, false);
			}
		}
		// The panel is closed before the listener sees the changed set.
		uiContext.closePanel(this);
		selectionListener.onSetChanged(workingSet);
	}

	final void cancel()
	{
		uiContext.closePanel(this);
		// The clone is left unused, and the set passed to open keeps its selection.
		selectionListener.onCleared();
	}
}
