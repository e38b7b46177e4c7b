/*
 * Builds and fills a read-only summary page for a backup set, with four sections: the chosen
 * sources, the destinations, an OpenDirect switch and a privacy lock switch, each with a Change
 * link. The constructor builds the Swing tree in initComponents, then applies the fixed initial
 * state and the localized labels. Later, showSettings reads the inherited backupSet and the
 * userProfile to refill the source list, the flattened destination table and the lock switch.
 * Source items and switches are shown disabled, so nothing is edited here. A click on a Change
 * link is only forwarded, through the shared listeners list, to each registered
 * QuickStartReviewListener.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.alrero.core.CorePrivacyLock;
import com.ixdaria.alrero.core.bset.file.FileSourceHelper;
import com.ixdaria.alrero.core.bset.opendirect.OpenDirectHelper;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.LocalizedView;
import com.ixdaria.alrero.ui.MainView;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.CardPanel;
import com.ixdaria.alrero.uicomponent.DestinationTable;
import com.ixdaria.alrero.uicomponent.SectionLabel;
import com.ixdaria.alrero.uicomponent.TitleLabel;
import com.ixdaria.obcs.DestinationItem;
import com.ixdaria.obcs.GlobalConfig;
import com.ixdaria.obcs.GlobalProfile;
import com.ixdaria.obcs.LinkLabel;
import com.ixdaria.obcs.PrivacyLock;
import com.ixdaria.obcs.PrivilegeUtil;
import com.ixdaria.obcs.ScrollablePanel;
import com.ixdaria.obcs.SimpleDestinationItem;
import com.ixdaria.obcs.StyledScrollPane;
import com.ixdaria.obcs.StyledTextArea;
import com.ixdaria.obcs.SwitchButton;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.FileSettings;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.ixdaria.obx.cxp.cpf.policy.guiSettings.PrivilegeConstant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class QuickStartReviewPanel extends BackupSetSettingsPanel implements LocalizedView {
	private MainView parent;
	private Color accentColor;
	/**
	 * Paths dropped from the displayed source text in updateSourceList; null or empty removes
	 * nothing.
	 */
	private ArrayList<String> excludedSources;
	private UserProfile userProfile;

	/**
	 * Shared by the four anonymous LinkLabel click handlers built in initComponents, which only
	 * forward clicks to it; addListener registers into it.
	 */
	ReviewListenerList listeners = new ReviewListenerList();

	private JPanel whatToBackupPanel;
	private JPanel sourceListPanel;
	private JPanel sourcePanel;
	private JPanel sourceTextPanel;
	private StyledScrollPane sourceScrollPane;
	private StyledTextArea sourceTextArea;

	private SectionLabel whatToBackupLabel;
	private LinkLabel whatToBackupChangeLink;
	private LinkLabel destinationChangeLink;

	private LinkLabel openDirectChangeLink;
	private LinkLabel privacyLockChangeLink;

	private JPanel destinationHeaderPanel;
	private DestinationTable destinationTable;
	private JPanel destinationPanel;
	private SectionLabel destinationLabel;
	private CardPanel contentPanel;
	private JPanel openDirectHeaderPanel;
	private SectionLabel openDirectLabel;
	private SwitchButton openDirectField;
	private JPanel privacyLockHeaderPanel;
	private SectionLabel privacyLockLabel;
	private SwitchButton privacyLockField;
	private JPanel whatToBackupSectionPanel;
	private JPanel destinationSectionPanel;
	private JPanel openDirectSectionPanel;
	private JPanel optionsPanel;
	private JPanel mainPanel;
	private JPanel privacyLockSectionPanel;
	private StyledScrollPane scrollPane;
	private ScrollablePanel scrollContentPanel;
	private TitleLabel titleLabel;

	/**
	 * The caller must supply a non-null userProfile here or through setUserProfile before
	 * showSettings, which throws otherwise.
	 */
	public QuickStartReviewPanel(MainView parent, Color accentColor, ArrayList<String> excludedSources, boolean isAllowChangeDestination, UserProfile userProfile) {
		super();

		this.parent = parent;
		this.accentColor = accentColor;
		this.excludedSources = excludedSources;
		this.userProfile = userProfile;

		initialize(isAllowChangeDestination);
	}

	/**
	 * Order matters: applyInitialState and updateLabels dereference the components, which stay
	 * null until initComponents has run. Any exception, including the null global profile check in
	 * applyInitialState, is printed and not rethrown, so the constructor still returns.
	 */
	private void initialize(boolean isAllowChangeDestination) {
		try {
			this.initComponents();
			applyInitialState(isAllowChangeDestination);
			updateLabels();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Configures the table and switches for display only; the switches are disabled and their
	 * checked state is set later by showSettings.
	 */
	private void applyInitialState(boolean isAllowChangeDestination) {
		destinationTable.setCompactMode();
    destinationTable.setReadOnly();
    destinationTable.setSelectable(false);

    // applyPrivileges can later hide this link but never shows it again, so a false here stays
    // false.
    destinationChangeLink.setVisible(isAllowChangeDestination);

    openDirectField.setEnabled(false);
    openDirectSectionPanel.setVisible(true);
    
    privacyLockField.setEnabled(false);
    
    GlobalProfile globalProfile = AppContextHolder.getGlobalProfile();
    if (globalProfile == null) {
    	throw new RuntimeException("[JQuickStartReviewPanel.initMore] Project info cannot be NULL.");
    }
    // The privacy lock section is hidden whenever the global profile reports the lock as managed.
    privacyLockSectionPanel.setVisible(!globalProfile.isPrivacyLockManaged());
		
	}

	/**
	 * Replaces the English placeholder texts set in initComponents with bundle messages;
	 * showSettings calls it again so the OpenDirect label can use the current backupSet.
	 */
	public void updateLabels() {
		titleLabel.setText(UiMessages.bundle.getMessage("OKAY_READY") + "!");

		whatToBackupLabel.setText(UiMessages.bundle.getMessage("WHAT_TO_BACKUP"));
		whatToBackupChangeLink.setLinkText(UiMessages.bundle.getMessage("CHANGE"));

		destinationLabel.setText(UiMessages.bundle.getMessage("BACKUP_TO_WHERE"));
		destinationChangeLink.setLinkText(UiMessages.bundle.getMessage("CHANGE"));
		
		openDirectLabel.setText(OpenDirectHelper.getDisplayName(backupSet));
		openDirectChangeLink.setLinkText(UiMessages.bundle.getMessage("CHANGE"));
		
		PrivacyLock privacyLock = GlobalProfile.getPrivacyLock();
		// The label reads PRIVACY_LOCK only when the global lock is a CorePrivacyLock that is not
		// a password lock; a null lock or any other type fails the instanceof test and gets
		// PASSWORD_LOCK.
		privacyLockLabel.setText(UiMessages.bundle.getMessage(privacyLock instanceof CorePrivacyLock && !((CorePrivacyLock)privacyLock).isPasswordLock() ? "PRIVACY_LOCK"  : "PASSWORD_LOCK"));
		privacyLockChangeLink.setLinkText(UiMessages.bundle.getMessage("CHANGE"));
	}

	/**
	 * Toggles the What to Backup, destination and privacy lock Change links.
	 */
	@Override
	protected void setControlsEnabled(boolean isEnable) {
		whatToBackupChangeLink.setEnabled(isEnable);
		destinationChangeLink.setEnabled(isEnable);
		privacyLockChangeLink.setEnabled(isEnable);
	}

	/**
	 * Reports a change if the base check does, if nothing has been saved yet, or if the saved set
	 * is not equal to bset by equals.
	 */
	@Override
	protected boolean isBackupSetChanged(BackupSet bset) {
		return super.isBackupSetChanged(bset) || savedBackupSet == null || !savedBackupSet.equals(bset);
	}

	/**
	 * Throws at once when backupSet or userProfile is null, before any component is touched.
	 */
	@Override
	protected void showSettings() {
		if (backupSet == null) {
			throw new RuntimeException("[JQuickStartReviewPanel.showSetting] Backup Set cannot be NULL.");
		}

		if (userProfile == null) {
			throw new RuntimeException("[JQuickStartReviewPanel.showSetting] User Profile cannot be NULL.");
		}

		updateLabels();
		// loadRecommendedSources must run before updateSourceList, because updateSourceList picks
		// the text panel's top gap from how many item buttons loadRecommendedSources added.
		loadRecommendedSources();
		updateSourceList();
		updateDestinationList();

		updatePasswordField();
	}

	@Override
	protected String getTitle() {
		return null;
	}

	@Override
	protected Key getEncryptionKey() {
		return null;
	}

	/**
	 * Only hides the destination Change link when the NewBackupSetDestination read privilege is
	 * denied; it never makes the link visible.
	 */
	@Override
	protected void applyPrivileges() {
		if (!PrivilegeUtil.isReadAllowed(PrivilegeConstant.Privilege.NewBackupSetDestination.getID())) {
			destinationChangeLink.setVisible(false);
		}
	}

	private void loadRecommendedSources() {
		// Clearing first keeps repeated showSettings calls from stacking duplicate items.
		sourceListPanel.removeAll();

		AbstractApplicationSettings appSettings = backupSet.getApplicationSettings();

		// A null settings object also fails instanceof and reaches the exception below.
		if (appSettings instanceof FileSettings) {
			FileSettings fileSettings = (FileSettings) appSettings;

			// The edition flags are tested in order, so the file edition wins if both flags are
			// set; otherwise the default group is used.
			if (GlobalConfig.IS_FILE_EDITION) {
				addFileSourceButtons(fileSettings);
			} else if (GlobalConfig.IS_APPLICATION_EDITION) {
				addApplicationSources();
			} else {
				addDefaultSources();
			}
		} else {
			throw new RuntimeException("[JQuickStartReviewPanel.loadRecommendedBackupSources] File settings is invalid.");
		}
	}

	/**
	 * Adds one checked, disabled item for each known folder the settings contain. Outlook and
	 * Windows Mail share a single email item.
	 */
	private void addFileSourceButtons(FileSettings fileSetting) {
		if (FileSourceHelper.hasDesktop(fileSetting)) {
			addSourceItem(SourceItem.createDesktopItem(), true, false);
		}

		if (FileSourceHelper.hasDocuments(fileSetting)) {
			addSourceItem(SourceItem.createDocumentsItem(), true, false);
		}

		if (FileSourceHelper.hasPictures(fileSetting)) {
			addSourceItem(SourceItem.createPicturesItem(), true, false);
		}

		if (FileSourceHelper.hasMusic(fileSetting)) {
			addSourceItem(SourceItem.createMusicItem(), true, false);
		}

		if (FileSourceHelper.hasOutlook(fileSetting) || FileSourceHelper.hasWindowsMail(fileSetting)) {
			addSourceItem(SourceItem.createEmailItem(), true, false);
		}

		if (FileSourceHelper.hasVideos(fileSetting)) {
			addSourceItem(SourceItem.createVideosItem(), true, false);
		}
	}

	/**
	 * Each group appears only if it has selected sources, in the order listed here.
	 */
	private void addApplicationSources() {
		addSourceGroup(SourceGroup.createSqlServerGroup());

		addSourceGroup(SourceGroup.createOracleGroup());

		addSourceGroup(SourceGroup.createMySqlGroup());

		addSourceGroup(SourceGroup.createExchangeGroup());

		addSourceGroup(SourceGroup.createExchangeMailboxGroup());

		addSourceGroup(SourceGroup.createLotusDominoGroup());
	}

	private void addDefaultSources() {
		addSourceGroup(SourceGroup.createDefaultGroup());
	}

	// groups without any selected source are not shown
	private void addSourceGroup(SourceGroup group) {
		// The selection must be loaded before getSelectedCount is read, or the count would not
		// reflect this backupSet.
		group.loadSelection(backupSet);

		if (group.getSelectedCount() != 0)
		{
			addSourceItem(group, true, false);
		}
	}

	/**
	 * Every caller passes checked and disabled, so items show what is selected without allowing
	 * edits.
	 */
	private void addSourceItem(SourceItem btn, boolean isSelected, boolean isEnable) {
		btn.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		btn.setChecked(isSelected);
		btn.setEnabled(isEnable);

		sourceListPanel.add(btn);
	}

	private void updateSourceList() {
		boolean hasSource = false;
		String sourceText = "";

		List<String> sourceList = backupSet.getSelectedSourceList();
		// Works on a copy so that removeAll below never alters the list held by backupSet; a null
		// list is treated as empty.
		ArrayList<String> currentList = sourceList != null ? new ArrayList<String>(sourceList) : new ArrayList<String>(0);

		// removeAll drops every equal occurrence; for example, selected [A, B, C] with excluded
		// [B] leaves [A, C].
		if (excludedSources != null && !excludedSources.isEmpty()) {
			currentList.removeAll(excludedSources);
		}

		// Joins the paths with newlines and no trailing newline, so [A, C] becomes the text
		// "A\nC".
		if (!currentList.isEmpty()) {
			for (int i = 0; i < currentList.size(); i++) {
				if (i > 0) {
					sourceText += "\n";
				}

				sourceText += currentList.get(i);
			}

			hasSource = true;

			Border sourceBorder;
			// The gap is 15 when item buttons sit above the text and 5 when the text is the first
			// thing shown.
			if (sourceListPanel.getComponentCount() > 0) {
				sourceBorder = BorderFactory.createEmptyBorder(15, 0, 0, 0);
			} else {
				sourceBorder = BorderFactory.createEmptyBorder(5, 0, 0, 0);
			}

			sourceTextPanel.setBorder(sourceBorder);
		}

		// When nothing remains, the text is cleared and the whole text panel is hidden; its border
		// is left as it was.
		sourceTextArea.setText(sourceText);
		sourceTextPanel.setVisible(hasSource);
	}

	private void updateDestinationList() {
		ArrayList<DestinationItem> displayList = new ArrayList<>();

		// The table gets a flat list; pools are resolved by collectDestinations.
		collectDestinations(displayList, backupSet.getDestinationSettings().getDestinationList());

		destinationTable.setDestinationList(displayList);
	}

	/**
	 * Recurses into non-system pools to any depth; a null or empty list adds nothing. For example,
	 * [pool P holding A and B, C] yields A, B, C in that order, while a system pool stays a single
	 * row.
	 */
	private void collectDestinations(ArrayList<DestinationItem> displayList, List<AbstractDestination> destList) {
		if ((destList == null) || destList.isEmpty()) {
			return;
		}

		for (AbstractDestination dest : destList) {
			// pooled destinations are expanded into their members, unless they are system destinations
			if ((dest instanceof PooledDestination) && (!dest.isSystemDestination())) {
				collectDestinations(displayList, ((PooledDestination) dest).getDestinationList());
			} else {
				displayList.add(new SimpleDestinationItem(dest));
			}
		}
	}

	/**
	 * The switch is on only for a non-null, non-empty password; userProfile must already be
	 * checked non-null, as showSettings does.
	 */
	private void updatePasswordField() {
		String password = userProfile.getPassword();
		if (password != null && !"".equals(password)) {
			privacyLockField.setChecked(true);
		} else {
			privacyLockField.setChecked(false);
		}
	}

	/**
	 * Builds the page as a title above a scroll pane whose content panel stacks the sources
	 * (north), destinations (center) and options (south); the options panel holds OpenDirect above
	 * privacy lock. The texts set here are placeholders that updateLabels replaces.
	 */
	private void initComponents() {
		mainPanel = new JPanel();
		titleLabel = new TitleLabel();
		scrollPane = new StyledScrollPane();
		scrollContentPanel = new ScrollablePanel();
		contentPanel = new CardPanel();
		whatToBackupSectionPanel = new JPanel();
		whatToBackupPanel = new JPanel();
		whatToBackupLabel = new SectionLabel();
		// Each Change link overrides onClick only to call the matching fire method, so every
		// registered listener is notified in registration order.
		whatToBackupChangeLink = new LinkLabel() {
			@Override
			protected void onClick(MouseEvent evt) {
				listeners.fireWhatToBackupChange();
			}
		};
		sourcePanel = new JPanel();
		sourceListPanel = new JPanel();
		sourceTextPanel = new JPanel();
		// Keeps the preferred width from the base class but fixes the height at 100, so a long
		// source list scrolls inside the box instead of growing the page.
		sourceScrollPane = new StyledScrollPane() {
			@Override
			public Dimension getPreferredSize() {
				Dimension dimension = super.getPreferredSize();
				dimension.height = 100;
				return dimension;
			}
		};
		// Returning false lets the text area keep its own preferred width instead of being
		// squeezed to the viewport, so long paths are not forced to fit the visible width.
		sourceTextArea = new StyledTextArea() {
			@Override
			public boolean getScrollableTracksViewportWidth() {
				return false;
			}
		};
		destinationSectionPanel = new JPanel();
		destinationHeaderPanel = new JPanel();
		destinationLabel = new SectionLabel();
		destinationChangeLink = new LinkLabel() {
			@Override
			protected void onClick(MouseEvent evt) {
				listeners.fireDestinationChange();
			}
		};
		destinationPanel = new JPanel();
		destinationTable = new DestinationTable();
		optionsPanel = new JPanel();
		openDirectSectionPanel = new JPanel();
		openDirectHeaderPanel = new JPanel();
		openDirectLabel = new SectionLabel();
		openDirectChangeLink = new LinkLabel() {
			@Override
			protected void onClick(MouseEvent evt) {
				listeners.fireOpenDirectChange();
			}
		};
		openDirectField = new SwitchButton();
		privacyLockSectionPanel = new JPanel();
		privacyLockHeaderPanel = new JPanel();
		privacyLockLabel = new SectionLabel();
		privacyLockChangeLink = new LinkLabel() {
			@Override
			protected void onClick(MouseEvent evt) {
				listeners.firePrivacyLockChange();
			}
		};
		privacyLockField = new SwitchButton();

		setOpaque(false);
		setLayout(new BorderLayout());

		mainPanel.setOpaque(false);
		mainPanel.setLayout(new BorderLayout());

		titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 41, 0));
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setText("Okay, ready!");
		titleLabel.setAccentColor(accentColor);
		mainPanel.add(titleLabel, BorderLayout.NORTH);

		// The content width always follows the viewport, with no horizontal scrolling of the whole
		// page.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		scrollContentPanel.setLayout(new GridBagLayout());

		contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
		contentPanel.setLayout(new BorderLayout());

		whatToBackupSectionPanel.setOpaque(false);
		whatToBackupSectionPanel.setLayout(new BorderLayout());

		whatToBackupPanel.setOpaque(false);
		whatToBackupPanel.setLayout(new BorderLayout());

		whatToBackupLabel.setText("What to Backup");
		whatToBackupLabel.setAccentColor(accentColor);
		whatToBackupPanel.add(whatToBackupLabel, BorderLayout.WEST);

		whatToBackupChangeLink.setBorder(BorderFactory.createEmptyBorder(7, 9, 0, 0));
		whatToBackupChangeLink.setLinkText("Change");
		whatToBackupChangeLink.setLinkColor(linkColor);
		whatToBackupPanel.add(whatToBackupChangeLink, BorderLayout.CENTER);

		whatToBackupSectionPanel.add(whatToBackupPanel, BorderLayout.NORTH);

		sourcePanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
		sourcePanel.setOpaque(false);
		sourcePanel.setLayout(new BorderLayout());

		sourceListPanel.setOpaque(false);
		sourceListPanel.setLayout(new BoxLayout(sourceListPanel, BoxLayout.Y_AXIS));
		sourcePanel.add(sourceListPanel, BorderLayout.NORTH);

		sourceTextPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		sourceTextPanel.setOpaque(false);
		sourceTextPanel.setLayout(new BorderLayout());

		sourceScrollPane.setBorder(BorderFactory.createLineBorder(borderColor));

		sourceTextArea.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		sourceScrollPane.setViewportView(sourceTextArea);

		sourceTextPanel.add(sourceScrollPane, BorderLayout.CENTER);

		sourcePanel.add(sourceTextPanel, BorderLayout.CENTER);

		whatToBackupSectionPanel.add(sourcePanel, BorderLayout.CENTER);

		contentPanel.add(whatToBackupSectionPanel, BorderLayout.NORTH);

		destinationSectionPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		destinationSectionPanel.setOpaque(false);
		destinationSectionPanel.setLayout(new BorderLayout());

		destinationHeaderPanel.setOpaque(false);
		destinationHeaderPanel.setLayout(new BorderLayout());

		destinationLabel.setText("Backup to Where");
		destinationLabel.setAccentColor(accentColor);
		destinationHeaderPanel.add(destinationLabel, BorderLayout.WEST);

		destinationChangeLink.setBorder(BorderFactory.createEmptyBorder(7, 9, 0, 0));
		destinationChangeLink.setLinkText("Change");
		destinationChangeLink.setLinkColor(linkColor);
		destinationHeaderPanel.add(destinationChangeLink, BorderLayout.CENTER);

		destinationSectionPanel.add(destinationHeaderPanel, BorderLayout.NORTH);

		// The negative side and bottom insets let the table extend 5 pixels past the section's
		// left, right and bottom edges.
		destinationPanel.setBorder(BorderFactory.createEmptyBorder(9, -5, -5, -5));
		destinationPanel.setOpaque(false);
		destinationPanel.setLayout(new BorderLayout());
		destinationPanel.add(destinationTable, BorderLayout.CENTER);

		destinationSectionPanel.add(destinationPanel, BorderLayout.CENTER);

		contentPanel.add(destinationSectionPanel, BorderLayout.CENTER);

		optionsPanel.setOpaque(false);
		optionsPanel.setLayout(new BorderLayout());

		openDirectSectionPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		openDirectSectionPanel.setOpaque(false);
		openDirectSectionPanel.setLayout(new BorderLayout());

		openDirectHeaderPanel.setOpaque(false);
		openDirectHeaderPanel.setLayout(new BorderLayout());

		openDirectLabel.setText("OpenDirect");
		openDirectLabel.setAccentColor(accentColor);
		openDirectHeaderPanel.add(openDirectLabel, BorderLayout.WEST);

		openDirectChangeLink.setBorder(BorderFactory.createEmptyBorder(7, 9, 0, 0));
		openDirectChangeLink.setLinkText("Change");
		openDirectChangeLink.setLinkColor(linkColor);
		openDirectHeaderPanel.add(openDirectChangeLink, BorderLayout.CENTER);

		openDirectSectionPanel.add(openDirectHeaderPanel, BorderLayout.NORTH);

		openDirectField.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		openDirectField.setAccentColor(accentColor);
		openDirectField.setChecked(false);
		openDirectSectionPanel.add(openDirectField, BorderLayout.CENTER);

		optionsPanel.add(openDirectSectionPanel, BorderLayout.NORTH);

		privacyLockSectionPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		privacyLockSectionPanel.setOpaque(false);
		privacyLockSectionPanel.setLayout(new BorderLayout());

		privacyLockHeaderPanel.setOpaque(false);
		privacyLockHeaderPanel.setLayout(new BorderLayout());

		privacyLockLabel.setText("Privacy Lock");
		privacyLockLabel.setAccentColor(accentColor);
		privacyLockHeaderPanel.add(privacyLockLabel, BorderLayout.WEST);

		privacyLockChangeLink.setBorder(BorderFactory.createEmptyBorder(7, 9, 0, 0));
		privacyLockChangeLink.setLinkText("Change");
		privacyLockChangeLink.setLinkColor(linkColor);
		privacyLockHeaderPanel.add(privacyLockChangeLink, BorderLayout.CENTER);

		privacyLockSectionPanel.add(privacyLockHeaderPanel, BorderLayout.NORTH);

		privacyLockField.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		privacyLockField.setAccentColor(accentColor);
		privacyLockField.setChecked(false);
		privacyLockSectionPanel.add(privacyLockField, BorderLayout.CENTER);

		optionsPanel.add(privacyLockSectionPanel, BorderLayout.CENTER);

		contentPanel.add(optionsPanel, BorderLayout.SOUTH);

		// With weightx 1 and fill VERTICAL, the content panel keeps its preferred width and is
		// centered horizontally (the default anchor), while stretching to the full height.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;

		scrollContentPanel.add(contentPanel, gbc);

		scrollPane.setViewportView(scrollContentPanel);

		mainPanel.add(scrollPane, BorderLayout.CENTER);

		add(mainPanel, BorderLayout.CENTER);
	}

	/** The profile whose password the privacy lock switch shows (the wizard's copy, made when it opens). */
	public void setUserProfile(UserProfile userProfile) {
		// showSettings reads this profile for the privacy lock switch and throws if it is null.
		this.userProfile = userProfile;
	}

	/**
	 * Listeners are kept for the life of the panel; there is no removal method here.
	 */
	public void addListener(QuickStartReviewListener listener) {
		listeners.addListener(listener);
	}
}
