/*
 * Shows and edits a backup set's deduplication settings in a scrollable Swing form: an on/off
 * toggle, and under it a detail area with a scope choice, a block size drop-down and a
 * migrate-data check box. The constructor builds every widget before filling the drop-down and
 * applying localized text. load() copies the DeduplicationSettings held by the inherited backupSet
 * into the widgets, and save() writes the widgets back into that same object. The toggle decides
 * whether the detail area is visible, and privilege checks decide whether the scope choice is
 * shown and editable.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.delta.DeltaConstants;
import com.ixdaria.alrero.HelpPage;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.HeaderLabel;
import com.ixdaria.obcs.BlockSizeItem;
import com.ixdaria.obcs.ComboBox;
import com.ixdaria.obcs.ErrorMessages;
import com.ixdaria.obcs.InnerPanel;
import com.ixdaria.obcs.LabeledCheckBox;
import com.ixdaria.obcs.PrivilegeUtil;
import com.ixdaria.obcs.RadioButton;
import com.ixdaria.obcs.ScrollPane;
import com.ixdaria.obcs.TextLabel;
import com.ixdaria.obcs.ToggleSwitch;
import com.ixdaria.obx.cxp.cloud.DeduplicationSettings;
import com.ixdaria.obx.cxp.cpf.policy.guiSettings.PrivilegeConstant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class DeduplicationPanel extends SettingsPanel implements HelpPage
{
	/**
	 * Drop-down entries in display order. The first carries -1, the value loadBlockSize treats as
	 * automatic; each other entry carries the minimum size of one chunking range, and that number
	 * is what save() stores as the block size.
	 */
	protected BlockSizeItem[] blockSizeOptions = new BlockSizeItem[] {
		new BlockSizeItem(-1, UiMessages.messages.getMessage("AUTO")),
		new BlockSizeItem(DeltaConstants.CDCRange.RANGE_256K_1024K.getMinSize(), UiMessages.messages.getMessage("UNIT_KILO", "256") + " - " + UiMessages.messages.getMessage("UNIT_MEGA", "1") + " (" + ErrorMessages.messages.getMessage("DEDUPLICATION_BLOCK_SIZE_SLOWER") + ")"),
		new BlockSizeItem(DeltaConstants.CDCRange.RANGE_512K_2048K.getMinSize(), UiMessages.messages.getMessage("UNIT_KILO", "512") + " - " + UiMessages.messages.getMessage("UNIT_MEGA", "2") + " (" + ErrorMessages.messages.getMessage("DEDUPLICATION_BLOCK_SIZE_OPTIMAL") + ")"),
		new BlockSizeItem(DeltaConstants.CDCRange.RANGE_1024K_4096K.getMinSize(), UiMessages.messages.getMessage("UNIT_MEGA", "1") + " - " + UiMessages.messages.getMessage("UNIT_MEGA", "4") + " (" + ErrorMessages.messages.getMessage("DEDUPLICATION_BLOCK_SIZE_FASTER") + ")") };

	public DeduplicationPanel()
	{
		super();
		initialize();
	}

	/**
	 * The order matters: buildLayout creates every widget, and initBlockSizeCombo and refreshText
	 * both use those widgets. Any exception is printed and swallowed, so construction finishes
	 * even if the panel is only partly built.
	 */
	private void initialize()
	{
		try
		{
			buildLayout();
			initBlockSizeCombo();
			refreshText();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the English placeholder text set in buildLayout with localized strings, and can be
	 * called again to relabel the form.
	 */
	public void refreshText()
	{
		titleLabel.setText(ErrorMessages.messages.getMessage("DEDUPLICATION"));
		enableLabel.setText(ErrorMessages.messages.getMessage("ENABLE_DEDUPLICATION"));
		migrateCheckBox.setText(ErrorMessages.messages.getMessage("MIGRATE_DATA_TO_NEW_VERSION"));
		scopeLabel.setText(ErrorMessages.messages.getMessage("DEDUPLICATION_SCOPE"));
		samePathRadio.setText(ErrorMessages.messages.getMessage("DEDUPLICATION_SAME_FILE_PATH"));
		allFilesRadio.setText(ErrorMessages.messages.getMessage("DEDUPLICATION_ALL_FILES_IN_BSET"));
		blockSizeLabel.setText(ErrorMessages.messages.getMessage("BLOCK_SIZE"));
		bytesLabel.setText(UiMessages.messages.getMessage("BYTES"));
		enableToggle.refresh();
	}

	/**
	 * Called from the toggle's mouse-click override and from loadSettings, because setting the
	 * toggle from code in loadSettings does not go through that click handler.
	 */
	final void updateDetailVisibility()
	{
		detailPanel.setVisible(enableToggle.isOn());
	}

	/**
	 * Must run after buildLayout, since it colours the title and toggle and gives the drop-down
	 * its model; a new DefaultComboBoxModel selects its first entry, so Auto is selected until
	 * loadBlockSize runs.
	 */
	private void initBlockSizeCombo()
	{
		applyColor(themeColor);

		blockSizeCombo.setModel(new DefaultComboBoxModel(blockSizeOptions));

		contentPanel.setVisible(true);
	}

	@Override
	public String getHelpPage()
	{
		return "BS_Deduplication.html";
	}

	/**
	 * If the selection is not a BlockSizeItem, for example when nothing is selected, the settings
	 * keep their previous block size.
	 */
	protected void applyBlockSize(DeduplicationSettings deduplicationSettings)
	{
		Object selected = blockSizeCombo.getSelectedItem();
		if (selected instanceof BlockSizeItem)
		{
			deduplicationSettings.setBlockSize(((BlockSizeItem) selected).getBlockSize());
		}
	}

	/**
	 * Only the all-files radio is checked, so any other state, including neither radio selected,
	 * saves SAME_FILE.
	 */
	protected void applyScope(DeduplicationSettings deduplicationSettings)
	{
		deduplicationSettings.setScope(allFilesRadio.isSelected() ? DeduplicationSettings.DeduplicationScope.ALL_FILES : DeduplicationSettings.DeduplicationScope.SAME_FILE);
	}

	/**
	 * Only SAME_FILE selects the same-path radio; every other scope value, null included, selects
	 * all files. The shared button group clears the other radio.
	 */
	protected void loadScope(DeduplicationSettings deduplicationSettings)
	{
		if (deduplicationSettings.getScope() == DeduplicationSettings.DeduplicationScope.SAME_FILE)
		{
			samePathRadio.setSelected(true);
		}
		else
		{
			allFilesRadio.setSelected(true);
		}
	}

	/**
	 * Starts from the index of the -1 automatic entry and looks up the stored size only when it is
	 * above -1. For example, null settings or a stored -1 select Auto, while a stored size equal
	 * to RANGE_512K_2048K's minimum selects the entry built from that range.
	 */
	protected void loadBlockSize(DeduplicationSettings deduplicationSettings)
	{
		int blockSize = deduplicationSettings != null ? deduplicationSettings.getBlockSize() : -1;

		if (blockSizeOptions != null)
		{
			int idx = BlockSizeItem.indexOf(blockSizeOptions, -1);
			if (blockSize > -1)
			{
				idx = BlockSizeItem.indexOf(blockSizeOptions, blockSize);
			}

			blockSizeCombo.setSelectedIndex(idx);
		}
	}

	/**
	 * Returns false without touching anything when no backup set is attached. Otherwise it changes
	 * the settings object held by the backup set in place, first creating and attaching one if
	 * needed; nothing is written anywhere else here.
	 */
	@Override
	public boolean save()
	{
		if (backupSet == null)
		{
			return false;
		}

		boolean enabled = enableToggle.isOn();

		DeduplicationSettings deduplicationSettings = getOrCreateSettings();
		deduplicationSettings.setEnabled(enabled);
		applyBlockSize(deduplicationSettings);
		applyScope(deduplicationSettings);
		deduplicationSettings.setMigrateData(migrateCheckBox.isSelected());

		return true;
	}

	/**
	 * Creates settings lazily, so load(), save() and getAccessKey() all work on the one object the
	 * backup set then holds.
	 */
	protected DeduplicationSettings getOrCreateSettings()
	{
		DeduplicationSettings deduplicationSettings = backupSet.getDeduplicationSettings();
		if (deduplicationSettings == null)
		{
			deduplicationSettings = new DeduplicationSettings();
			backupSet.setDeduplicationSettings(deduplicationSettings);
		}
		return deduplicationSettings;
	}

	/**
	 * The toggle is set before updating visibility so the detail area matches the loaded enabled
	 * flag.
	 */
	protected void loadSettings(DeduplicationSettings deduplicationSettings)
	{
		enableToggle.setOn(deduplicationSettings.isEnabled());
		updateDetailVisibility();
		loadScope(deduplicationSettings);
		loadBlockSize(deduplicationSettings);
		migrateCheckBox.setSelected(deduplicationSettings.isMigrateData());
	}

	/**
	 * Even viewing a backup set with no deduplication settings attaches a fresh default settings
	 * object to it.
	 */
	@Override
	protected void load()
	{
		if (backupSet == null)
		{
			return;
		}

		loadSettings(getOrCreateSettings());
	}

	@Override
	protected String getPrivilegeId()
	{
		return PrivilegeConstant.Privilege.DeduplicationSettings.getID();
	}

	/**
	 * Runs the parent's privilege handling first, then applies the backup-set-level deduplication
	 * privilege: without read permission the whole scope section is hidden, and without write
	 * permission both scope radios are disabled even if the rest of the panel is editable.
	 */
	@Override
	protected void applyPrivileges()
	{
		super.applyPrivileges();
		boolean editable = isEditable();
		bytesLabel.setEnabled(editable);

		boolean readPermission = PrivilegeUtil.isReadAllowed(PrivilegeConstant.Privilege.BackupSetLevelDeduplicationSettings.getID());
		boolean writePermission = PrivilegeUtil.isWriteAllowed(PrivilegeConstant.Privilege.BackupSetLevelDeduplicationSettings.getID());

		scopePanel.setVisible(readPermission);
		samePathRadio.setEnabled(writePermission);
		allFilesRadio.setEnabled(writePermission);
	}

	@Override
	protected void setPanelEnabled(boolean enabled)
	{
		enableToggle.setEnabled(enabled);
	}

	protected void applyColor(Color color)
	{
		titleLabel.setColor(color);
		enableToggle.setColor(color);
	}

	/**
	 * Nests the scroll pane, inner panel and header panel, with the title row on top and
	 * detailPanel below it; detailPanel holds, through wrapperPanel and contentPanel, the scope
	 * section, the block size section and the migrate check box from top to bottom. Text set here
	 * is placeholder English that refreshText overwrites.
	 */
	private void buildLayout()
	{
		unusedGroup = new ButtonGroup();
		scopeGroup = new ButtonGroup();
		scrollPane = new ScrollPane();
		innerPanel = new InnerPanel();
		headerPanel = new JPanel();
		titlePanel = new JPanel();
		titleLabel = new HeaderLabel();
		enableLabel = new TextLabel();
		// Hooks mouse clicks so that flipping the switch by hand shows or hides the detail area
		// right after the parent handles the click.
		enableToggle = new ToggleSwitch()
		{
			@Override
			public void onMouseClick(MouseEvent e)
			{
				super.onMouseClick(e);
				updateDetailVisibility();
			}
		};
		detailPanel = new JPanel();
		wrapperPanel = new JPanel();
		contentPanel = new JPanel();
		scopePanel = new JPanel();
		scopeLabel = new TextLabel();
		scopeOptionsPanel = new JPanel();
		samePathRadio = new RadioButton();
		allFilesRadio = new RadioButton();
		// Zero preferred width with a very large maximum width, so this filler at the end of the
		// scope row can take spare width.
		scopeFiller = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
		blockSizePanel = new JPanel();
		blockSizeLabel = new TextLabel();
		blockSizeRow = new JPanel();
		blockSizeCombo = new ComboBox();
		bytesLabel = new TextLabel();
		trailingFiller = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
		migrateCheckBox = new LabeledCheckBox();

		// Frame
		setOpaque(false);
		setLayout(new BorderLayout());

		// Scroll pane
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		// Inner panel - wraps header row (toggle) and detail content below
		innerPanel.setBorder(BorderFactory.createEmptyBorder(32, 50, 40, 50));
		innerPanel.setLayout(new BorderLayout());

		// Header panel - header row (title + toggle) on top, detail content below
		headerPanel.setOpaque(false);
		headerPanel.setLayout(new BorderLayout(0, 15));

		// Title panel - header row with toggle
		titlePanel.setOpaque(false);
		titlePanel.setLayout(new BorderLayout());

		titleLabel.setForeground(themeColor);
		titleLabel.setText("Deduplication");
		titlePanel.add(titleLabel, BorderLayout.NORTH);

		// Toggle label
		enableLabel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		enableLabel.setText("Enable Deduplication");
		enableLabel.setToolTipText("");
		titlePanel.add(enableLabel, BorderLayout.CENTER);

		// Toggle switch
		enableToggle.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		enableToggle.setColor(themeColor);
		enableToggle.setOn(false);
		titlePanel.add(enableToggle, BorderLayout.LINE_END);

		headerPanel.add(titlePanel, BorderLayout.NORTH);

		// Detail panel - detail content, shown/hidden by toggle
		detailPanel.setOpaque(false);
		detailPanel.setLayout(new BorderLayout(0, 15));

		// Wrapper panel - wraps detail content
		wrapperPanel.setOpaque(false);
		wrapperPanel.setLayout(new BorderLayout(0, 9));

		// Content panel - wraps detail options
		contentPanel.setOpaque(false);
		contentPanel.setLayout(new BorderLayout(0, 19));

		// Scope panel
		scopePanel.setOpaque(false);
		scopePanel.setLayout(new BorderLayout(0, 5));

		scopeLabel.setText("Deduplication scope");
		scopePanel.add(scopeLabel, BorderLayout.NORTH);

		// Scope options panel
		scopeOptionsPanel.setOpaque(false);
		scopeOptionsPanel.setLayout(new BorderLayout(0, 5));

		// Both radios join scopeGroup, which makes them mutually exclusive; same-path starts
		// selected until loadScope runs.
		scopeGroup.add(samePathRadio);
		samePathRadio.setSelected(true);
		samePathRadio.setText("Same file path within the same backup set");
		samePathRadio.setMargin(new Insets(0, 0, 10, 0));
		samePathRadio.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				handleSamePathAction(evt);
			}
		});
		scopeOptionsPanel.add(samePathRadio, BorderLayout.NORTH);

		scopeGroup.add(allFilesRadio);
		allFilesRadio.setText("All files within the same backup set");
		allFilesRadio.setHorizontalAlignment(SwingConstants.TRAILING);
		allFilesRadio.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				handleAllFilesAction(evt);
			}
		});
		scopeOptionsPanel.add(allFilesRadio, BorderLayout.LINE_START);
		allFilesRadio.getAccessibleContext().setAccessibleDescription("");

		scopeOptionsPanel.add(scopeFiller, BorderLayout.LINE_END);

		scopePanel.add(scopeOptionsPanel, BorderLayout.SOUTH);

		contentPanel.add(scopePanel, BorderLayout.NORTH);

		// Block size panel - label on top, combo + bytes on bottom
		blockSizePanel.setOpaque(false);
		blockSizePanel.setLayout(new BorderLayout(0, 3));

		blockSizeLabel.setText("Block size");
		blockSizePanel.add(blockSizeLabel, BorderLayout.NORTH);

		// Block size row - combo and Bytes on one line, filler absorbs remaining width
		blockSizeRow.setOpaque(false);
		GridBagLayout gbl_blockSizeRow = new GridBagLayout();
		// Five columns: combo, 5-pixel gap, Bytes label, 5-pixel gap, filler; the 0 widths let
		// each component's own size decide.
		gbl_blockSizeRow.columnWidths = new int[] {0, 5, 0, 5, 0};
		gbl_blockSizeRow.rowHeights = new int[] {0};
		blockSizeRow.setLayout(gbl_blockSizeRow);

		GridBagConstraints gbc_blockSizeCombo = new GridBagConstraints();
		gbc_blockSizeCombo.gridx = 0;
		gbc_blockSizeCombo.gridy = 0;
		gbc_blockSizeCombo.fill = GridBagConstraints.VERTICAL;
		gbc_blockSizeCombo.anchor = GridBagConstraints.LINE_START;
		gbc_blockSizeCombo.weighty = 1.0;
		blockSizeRow.add(blockSizeCombo, gbc_blockSizeCombo);

		bytesLabel.setText("Bytes");
		GridBagConstraints gbc_bytesLabel = new GridBagConstraints();
		gbc_bytesLabel.gridx = 2;
		gbc_bytesLabel.gridy = 0;
		gbc_bytesLabel.fill = GridBagConstraints.BOTH;
		gbc_bytesLabel.anchor = GridBagConstraints.LINE_START;
		gbc_bytesLabel.weightx = 1.0;
		gbc_bytesLabel.weighty = 1.0;
		blockSizeRow.add(bytesLabel, gbc_bytesLabel);

		// The Bytes label and this filler both have weightx 1.0, so spare width is split between
		// them while the combo, which has no horizontal weight, keeps its preferred width.
		GridBagConstraints gbc_filler = new GridBagConstraints();
		gbc_filler.gridx = 4;
		gbc_filler.gridy = 0;
		gbc_filler.weightx = 1.0;
		blockSizeRow.add(trailingFiller, gbc_filler);

		blockSizePanel.add(blockSizeRow, BorderLayout.SOUTH);

		contentPanel.add(blockSizePanel, BorderLayout.CENTER);

		// Migrate checkbox
		migrateCheckBox.setBorder(BorderFactory.createEmptyBorder(13, 0, 0, 0));
		migrateCheckBox.setText("Migrate existing data to latest version");
		contentPanel.add(migrateCheckBox, BorderLayout.SOUTH);

		wrapperPanel.add(contentPanel, BorderLayout.NORTH);

		detailPanel.add(wrapperPanel, BorderLayout.CENTER);

		headerPanel.add(detailPanel, BorderLayout.CENTER);

		innerPanel.add(headerPanel, BorderLayout.NORTH);
		scrollPane.setViewportView(innerPanel);
		add(scrollPane, BorderLayout.CENTER);
	}

	private void handleSamePathAction(ActionEvent evt)
	{
	}

	private void handleAllFilesAction(ActionEvent evt)
	{
	}

	private ButtonGroup scopeGroup;
	private Box.Filler trailingFiller;
	private Box.Filler scopeFiller;
	private JPanel contentPanel;
	private JPanel wrapperPanel;
	private ScrollPane scrollPane;
	private InnerPanel innerPanel;
	private RadioButton allFilesRadio;
	private ComboBox blockSizeCombo;
	private TextLabel blockSizeLabel;
	private JPanel blockSizePanel;
	private JPanel blockSizeRow;
	private TextLabel bytesLabel;
	private RadioButton samePathRadio;
	private TextLabel scopeLabel;
	private JPanel scopePanel;
	private JPanel scopeOptionsPanel;
	private ToggleSwitch enableToggle;
	private JPanel titlePanel;
	private JPanel headerPanel;
	private JPanel detailPanel;
	private HeaderLabel titleLabel;
	private TextLabel enableLabel;
	private LabeledCheckBox migrateCheckBox;
	private ButtonGroup unusedGroup;

	/**
	 * Uses the deduplication settings object, created and attached if absent, as this panel's
	 * access key.
	 */
	@Override
	protected Key getAccessKey()
	{
		return getOrCreateSettings();
	}
}
