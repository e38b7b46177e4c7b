/*
 * Builds the client's main screen as a BorderLayout. The header row holds the user name, two
 * account picture labels, an upgrade link and a language box; the centre holds two rows of three
 * section buttons with a column of social links to their right; the banner goes below when
 * createAdPanel returns one. Each section button runs an open method that builds its panel once
 * through an overridable factory and keeps it in a field until clearPanels drops it. Licence state
 * flows from loadState through setLicense and refreshLicense into setTrialMode, whose flag decides
 * whether the upgrade link shows, and applyState then refreshes the user name and privileges. The
 * static dialog helpers all end in showSectionMessage, except showError, which uses the host's
 * message handler.
 */
package com.ixdaria.AlreRo.ui;

import com.alrero.backup.CbUtil;
import com.alrero.backup.UpdateData;
import com.ixdaria.afc.ad.JAdPanel;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.BrowserLauncher;
import com.ixdaria.alrero.ui.JSectionPanel;
import com.ixdaria.alrero.ui.MainPanelContext;
import com.ixdaria.alrero.ui.PrivilegeManager;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.ui.backup.JBackupWizardPanel;
import com.ixdaria.alrero.ui.backupsets.JBackupSetsSectionPanel;
import com.ixdaria.alrero.ui.report.JReportSectionPanel;
import com.ixdaria.alrero.ui.restore.JRestoreWizardPanel;
import com.ixdaria.alrero.ui.settings.JSettingsSectionPanel;
import com.ixdaria.alrero.ui.utilities.JUtilitiesSectionPanel;
import com.ixdaria.alrero.uicomponent.JBasicConfirmPanel;
import com.ixdaria.alrero.uicomponent.JMessagePanel;
import com.ixdaria.alrero.util.license.License;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obc.ui.profile.JProfileSectionPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Main screen of the desktop client, shown in the frame's main layer: the section buttons in two
 * rows, the account, the language, the social links and the advertisement banner. Each section
 * panel is built once by its new...SectionPanel() factory and reused until clearPanels().
 */
public class JMainPanel extends JPanel
{
	/**
	 * These are transparent placeholder icons made by blankIcon during static initialisation, so
	 * they exist before any instance. The About icon is 40 pixels square and the cloud icons are
	 * 64.
	 */
	protected static final Icon ABOUT_SECTION_ICON = blankIcon(40);
	protected static final Icon CLOUD_BACKUP_ICON = blankIcon(64);
	protected static final Icon CLOUD_RESTORE_ICON = blankIcon(64);
	protected static final Icon CLOUD_SETTINGS_BACKUP_ICON = blankIcon(64);
	protected static final Icon CLOUD_UTILITY_ICON = blankIcon(64);
	protected static final Icon CLOUD_REPORTS_ICON = blankIcon(64);
	protected static final Icon CLOUD_SETTINGS_ICON = blankIcon(64);

	/**
	 * frame and appFrame hold the same AppFrame reference. getFrame returns the first one, and
	 * outside code can read the public second one directly.
	 */
	protected final AppFrame frame;
	public final AppFrame appFrame;
	protected final MainPanelContext context;
	protected final PrivilegeManager privilegeManager = new PrivilegeManager();

	protected JPanel jHeaderPanel = new JPanel(new GridBagLayout());
	protected JPanel jTopAlignCenterPanel = new JPanel(new BorderLayout());
	protected JPanel jTopAlignAfterPanel = new JPanel(new BorderLayout());
	/**
	 * Zero rows with one column gives one row per added button, here the four social links stacked
	 * 6 pixels apart.
	 */
	protected JPanel jSocialNetworkPanel = new JPanel(new GridLayout(0, 1, 0, 6));
	/**
	 * Each grid is one row of three cells 10 pixels apart. The constructor puts backup, restore
	 * and backup sets in the upper grid, and settings, report and utilities in the lower one.
	 */
	protected JPanel jUpperSectionPanel = new JPanel(new GridLayout(1, 3, 10, 0));
	protected JPanel jLowerSectionPanel = new JPanel(new GridLayout(1, 3, 10, 0));
	protected JLabel jUserNameLabel = new JLabel();
	protected JLabel accountPictureLabel = new JLabel(blankIcon(32));
	protected JLabel jAccountPictureLabel = new JLabel();
	/**
	 * The language box offers only Locale.ENGLISH here.
	 */
	protected JComboBox<Locale> languageComboBox = new JComboBox<>(new Locale[] {Locale.ENGLISH});
	protected JIxdariaButton upgradeButton;
	protected JIxdariaButton facebookButton;
	protected JIxdariaButton linkedInButton;
	protected JIxdariaButton twitterButton;
	protected JIxdariaButton youTubeButton;
	protected JMainSectionButton backupSectionButton;
	protected JMainSectionButton restoreSectionButton;
	protected JMainSectionButton backupSetsSectionButton;
	protected JMainSectionButton settingsSectionButton;
	protected JMainSectionButton reportSectionButton;
	protected JMainSectionButton utilitiesSectionButton;
	protected JAdPanel advertisementPanel;

	/**
	 * trialMode is written only through setTrialMode, which keeps it in step with the upgrade
	 * button's visibility.
	 */
	private boolean trialMode;
	private License license;
	/**
	 * Each section panel stays null until its open method first runs, and becomes null again after
	 * clearPanels.
	 */
	private JBackupWizardPanel backupPanel;
	private JRestoreWizardPanel restorePanel;
	private JBackupSetsSectionPanel backupSetsPanel;
	private JSettingsSectionPanel settingsPanel;
	private JReportSectionPanel reportPanel;
	private JUtilitiesSectionPanel utilitiesPanel;
	private JProfileSectionPanel profilePanel;

	public JMainPanel(AppFrame frame)
	{
		// The 10 pixel vertical gap separates the header, the centre and the banner.
		super(new BorderLayout(0, 10));
		this.frame = frame;
		this.appFrame = frame;
		this.context = new MainPanelContext(frame, ProjectContext.getProjectInfo());
		setBackground(Color.WHITE);
		// The empty border gives margins of 20 on top, 30 on the left, 10 at the bottom and 30 on
		// the right.
		setBorder(BorderFactory.createEmptyBorder(20, 30, 10, 30));

		// The link buttons must exist before the header row below adds upgradeButton, because
		// adding a null component to a Swing container throws a NullPointerException.
		upgradeButton = link("UPGRADE", this::openBuyPage);
		facebookButton = link("FACEBOOK", this::openFacebook);
		linkedInButton = link("LINKEDIN", this::openLinkedIn);
		twitterButton = link("TWITTER", this::openTwitter);
		youTubeButton = link("YOUTUBE", this::openYouTube);

		// One GridBagConstraints object is reused because GridBagLayout copies the constraints on
		// each add. The name label alone gets weightx 1, so it takes the spare width and pushes
		// the other header items to the right.
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.gridx = 0;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		jHeaderPanel.add(jUserNameLabel, c);
		c.weightx = 0;
		c.gridx = 1;
		jHeaderPanel.add(accountPictureLabel, c);
		c.gridx = 3;
		jHeaderPanel.add(jAccountPictureLabel, c);
		c.gridx = 4;
		jHeaderPanel.add(upgradeButton, c);
		c.gridx = 5;
		jHeaderPanel.add(languageComboBox, c);

		// These create hooks are called from the constructor, so a subclass override runs before
		// the subclass's own field initialisers have run.
		backupSectionButton = createBackupButton();
		restoreSectionButton = createRestoreButton();
		backupSetsSectionButton = createBackupSetsButton();
		settingsSectionButton = createSettingsButton();
		reportSectionButton = createReportButton();
		utilitiesSectionButton = createUtilitiesButton();
		jUpperSectionPanel.add(backupSectionButton);
		jUpperSectionPanel.add(restoreSectionButton);
		jUpperSectionPanel.add(backupSetsSectionButton);
		jLowerSectionPanel.add(settingsSectionButton);
		jLowerSectionPanel.add(reportSectionButton);
		jLowerSectionPanel.add(utilitiesSectionButton);

		// The two button grids are stacked 10 pixels apart in this holder panel.
		JPanel sections = new JPanel(new GridLayout(2, 1, 0, 10));
		sections.add(jUpperSectionPanel);
		sections.add(jLowerSectionPanel);
		jSocialNetworkPanel.add(facebookButton);
		jSocialNetworkPanel.add(linkedInButton);
		jSocialNetworkPanel.add(twitterButton);
		jSocialNetworkPanel.add(youTubeButton);
		jTopAlignAfterPanel.add(jSocialNetworkPanel, BorderLayout.CENTER);
		jTopAlignCenterPanel.add(sections, BorderLayout.CENTER);
		jTopAlignCenterPanel.add(jTopAlignAfterPanel, BorderLayout.EAST);
		// Making the nested panels non-opaque lets the white background set on this panel show
		// through all of them.
		for (JPanel p : new JPanel[] {jHeaderPanel, jTopAlignCenterPanel, jTopAlignAfterPanel, jSocialNetworkPanel, sections, jUpperSectionPanel, jLowerSectionPanel})
		{
			p.setOpaque(false);
		}
		add(jHeaderPanel, BorderLayout.NORTH);
		add(jTopAlignCenterPanel, BorderLayout.CENTER);
		// A subclass may override createAdPanel to return null. In that case no banner is added,
		// and stopServices skips the stop call.
		advertisementPanel = createAdPanel();
		if (advertisementPanel != null)
		{
			add(advertisementPanel, BorderLayout.SOUTH);
		}
	}

	private static Icon blankIcon(int size)
	{
		// A fresh ARGB image starts fully transparent, so the icon takes up space but draws
		// nothing.
		return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
	}

	/**
	 * Wraps a Runnable in a button whose label is looked up by message key and whose click runs
	 * the action.
	 */
	private JIxdariaButton link(String key, Runnable action)
	{
		return new JIxdariaButton(UiMessages.messages.getMessage(key))
		{
			@Override
			protected void onButtonClick(MouseEvent evt)
			{
				action.run();
			}
		};
	}

	public AppFrame getFrame()
	{
		return frame;
	}

	/**
	 * The shop page where the full edition is bought: the system property "alrero.buy.url", else
	 * the text under the message key BUY_URL; null when neither is set.
	 */
	public String getBuyUrl()
	{
		// The system property wins, and the message key is used only when the property is null or
		// empty. For example, with the property set to "" and BUY_URL present, the message text is
		// used. If both are empty, the result is null.
		String url = System.getProperty("alrero.buy.url");
		if ((url == null || url.isEmpty()) && UiMessages.messages.hasMessage("BUY_URL"))
		{
			url = UiMessages.messages.getMessage("BUY_URL");
		}
		return (url == null || url.isEmpty()) ? null : url;
	}

	/**
	 * Opens the shop page in the browser (a banner whose target is "buy" calls this).
	 *
	 * @return false when no shop page is set or no browser could be started
	 */
	public boolean openBuyPage()
	{
		// getBuyUrl can return null, and whatever BrowserLauncher.browse returns for that URL is
		// passed straight back.
		return BrowserLauncher.browse(getBuyUrl());
	}

	protected JAdPanel createAdPanel()
	{
		return new JAdPanel(this, 830, 102);
	}

	private JMainSectionButton sectionButton(String key, Runnable action)
	{
		// The anonymous subclass overrides actionPerformed, so pressing the button runs the given
		// open method.
		return new JMainSectionButton(this, UiMessages.messages.getMessage(key), CLOUD_BACKUP_ICON)
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				action.run();
			}
		};
	}

	protected JMainSectionButton createBackupButton()
	{
		return sectionButton("SECTION_BACKUP", this::openBackup);
	}

	protected JMainSectionButton createRestoreButton()
	{
		return sectionButton("SECTION_RESTORE", this::openRestore);
	}

	protected JMainSectionButton createBackupSetsButton()
	{
		return sectionButton("SECTION_BACKUP_SETS", this::openBackupSets);
	}

	protected JMainSectionButton createSettingsButton()
	{
		return sectionButton("SECTION_SETTINGS", this::openSettings);
	}

	protected JMainSectionButton createReportButton()
	{
		return sectionButton("SECTION_REPORT", this::openReport);
	}

	protected JMainSectionButton createUtilitiesButton()
	{
		return sectionButton("SECTION_UTILITIES", this::openUtilities);
	}

	protected JBackupWizardPanel newBackupWizardPanel()
	{
		return new JBackupWizardPanel(frame);
	}

	protected JRestoreWizardPanel newRestoreWizardPanel()
	{
		return new JRestoreWizardPanel(frame);
	}

	protected JBackupSetsSectionPanel newBackupSetsSectionPanel()
	{
		return new JBackupSetsSectionPanel(frame);
	}

	protected JSettingsSectionPanel newSettingsSectionPanel()
	{
		return new JSettingsSectionPanel(frame);
	}

	protected JReportSectionPanel newReportSectionPanel()
	{
		return new JReportSectionPanel(frame);
	}

	protected JUtilitiesSectionPanel newUtilitiesSectionPanel()
	{
		return new JUtilitiesSectionPanel(frame);
	}

	protected JProfileSectionPanel newProfileSectionPanel()
	{
		return new JProfileSectionPanel(frame);
	}

	public void openBackup()
	{
		// The first click builds the panel through the factory. Later clicks call showSection on
		// the same instance until clearPanels resets the field.
		if (backupPanel == null) backupPanel = newBackupWizardPanel();
		backupPanel.showSection();
	}

	public void openRestore()
	{
		if (restorePanel == null) restorePanel = newRestoreWizardPanel();
		restorePanel.showSection();
	}

	public void openBackupSets()
	{
		if (backupSetsPanel == null) backupSetsPanel = newBackupSetsSectionPanel();
		backupSetsPanel.showSection();
	}

	public void openSettings()
	{
		if (settingsPanel == null) settingsPanel = newSettingsSectionPanel();
		settingsPanel.showSection();
	}

	public void openReport()
	{
		if (reportPanel == null) reportPanel = newReportSectionPanel();
		reportPanel.showSection();
	}

	public void openUtilities()
	{
		if (utilitiesPanel == null) utilitiesPanel = newUtilitiesSectionPanel();
		utilitiesPanel.showSection();
	}

	/** The About logo clicked: the profile's section. */
	protected void jAboutLabelClicked()
	{
		if (profilePanel == null) profilePanel = newProfileSectionPanel();
		profilePanel.showSection();
	}

	/** Drops the section panels built so far (after a sign-out or a new profile). */
	protected void clearPanels()
	{
		// Nulling the fields makes the next open call rebuild each panel through its factory.
		// Panels that are already showing are not touched here.
		backupPanel = null;
		restorePanel = null;
		backupSetsPanel = null;
		settingsPanel = null;
		reportPanel = null;
		utilitiesPanel = null;
		profilePanel = null;
	}

	public void openFacebook()
	{
		BrowserLauncher.browse(UiMessages.messages.getMessage("FACEBOOK_URL"));
	}

	public void openLinkedIn()
	{
		BrowserLauncher.browse(UiMessages.messages.getMessage("LINKEDIN_URL"));
	}

	public void openTwitter()
	{
		BrowserLauncher.browse(UiMessages.messages.getMessage("TWITTER_URL"));
	}

	public void openYouTube()
	{
		BrowserLauncher.browse(UiMessages.messages.getMessage("YOUTUBE_URL"));
	}

	/** Hides what the account's privileges do not allow. */
	protected void applyPrivileges()
	{
	}

	/** Shows the signed-in account and applies its privileges. */
	public void refresh()
	{
		ProjectInfo info = ProjectContext.getProjectInfo();
		// A null project info and a profile-less project both lead to showUser(null), which shows
		// an empty name.
		showUser(info == null ? null : info.getProfile());
		applyPrivileges();
		// revalidate comes before repaint so that a new name length is laid out before the header
		// is redrawn.
		revalidate();
		repaint();
	}

	public void showUser(UserProfile profile)
	{
		showUserName(profile == null ? "" : profile.getLoginName());
	}

	public void showUserName(String name)
	{
		jUserNameLabel.setText(name);
	}

	public void setLicense(License license)
	{
		this.license = license;
		refreshLicense(license);
	}

	public License getLicense()
	{
		return license;
	}

	/** Sets trial mode from the licence: a licence that is not valid runs as a trial. */
	public void refreshLicense(License license)
	{
		// A null licence or one that is not valid means trial mode. Only a valid licence turns
		// trial mode off and hides the upgrade link.
		setTrialMode(license == null || !license.isValid());
	}

	public void setTrialMode(boolean trialMode)
	{
		this.trialMode = trialMode;
		// The upgrade button is visible exactly when trial mode is on.
		upgradeButton.setVisible(trialMode);
	}

	public boolean isTrialMode()
	{
		return trialMode;
	}

	public void setToolbarVisible(boolean visible)
	{
		// The upgrade link shows only when the toolbar is visible and trial mode is on. Hiding the
		// toolbar hides it regardless, but a later setTrialMode(true) makes it visible again.
		upgradeButton.setVisible(visible && trialMode);
		languageComboBox.setVisible(visible);
	}

	/**
	 * Loads the client's state: whether the installation is licensed (its edition and licence).
	 */
	public CbUtil loadState(boolean online)
	{
		ProjectInfo info = ProjectContext.getProjectInfo();
		boolean licensed = false;
		try
		{
			// A null info short-circuits to false, and any exception while checking the system
			// licence under the home path also counts as unlicensed.
			licensed = info != null && ProjectInfo.hasSystemLicense(info.getCanonicalHome().getPath());
		}
		catch (Exception e)
		{
			licensed = false;
		}
		// The licence handed to setLicense comes from the profile, separately from the system
		// licence check above. It can therefore switch trial mode even on a licensed installation.
		setLicense(info == null || info.getProfile() == null ? null : info.getProfile().getLicense());
		// The state code is 1 when licensed and 0 when not, and the boolean carries the same
		// answer.
		return new CbUtil(licensed ? 1 : 0, licensed);
	}

	/** Shows the screen for the state: licensed (1) or not (0). */
	public void applyState(int state)
	{
		setToolbarVisible(true);
		// Only state 0 forces trial mode. State 1 leaves trialMode as setLicense left it, so an
		// invalid profile licence still shows the upgrade link.
		if (state == 0)
		{
			setTrialMode(true);
		}
		refresh();
	}

	public void showUpdateDialog(AppFrame host, UpdateData update)
	{
		JBasicConfirmPanel confirm = new JBasicConfirmPanel(host);
		// The update's version is inserted into the NEW_VERSION_AVAILABLE_MSG text.
		confirm.display(JOptionPane.QUESTION_MESSAGE, UiMessages.messages.getMessage("NEW_VERSION_AVAILABLE_MSG", update.getVersion()), true);
		// The browser opens only when the user confirms and the update carries a URL. Declining,
		// or a null URL, just closes the box.
		if (confirm.isConfirmed() && update.getUrl() != null)
		{
			BrowserLauncher.browse(update.getUrl());
		}
	}

	public void showInformation(AppFrame host, String message)
	{
		showDialog(host, JOptionPane.INFORMATION_MESSAGE, message);
	}

	public void showNotice(AppFrame host)
	{
		showDialog(host, JOptionPane.INFORMATION_MESSAGE, UiMessages.messages.getMessage("NOTICE_MSG"));
	}

	public void showDetailedInformation(AppFrame host, String details)
	{
		showDialog(host, JOptionPane.INFORMATION_MESSAGE, details);
	}

	/** The licence expires: the message, with a buy option (1) when the option asks for it. */
	public void showExpiryMessage(AppFrame host, String message, int option)
	{
		JBasicConfirmPanel confirm = new JBasicConfirmPanel(host);
		confirm.display(JOptionPane.WARNING_MESSAGE, message, true);
		// The buy page opens only for option 1 and only after the user confirms. Any other option
		// shows the warning alone.
		if (option == 1 && confirm.isConfirmed())
		{
			openBuyPage();
		}
	}

	public void showConfirmation(AppFrame host)
	{
		new JBasicConfirmPanel(host).display(JOptionPane.QUESTION_MESSAGE, UiMessages.messages.getMessage("CONFIRM_MSG"), true);
	}

	public void showNotification(AppFrame host)
	{
		showDialog(host, JOptionPane.INFORMATION_MESSAGE, UiMessages.messages.getMessage("NOTIFICATION_MSG"));
	}

	/** Stops the banner rotation. */
	public void stopServices()
	{
		if (advertisementPanel != null)
		{
			advertisementPanel.stop();
		}
	}

	public void releaseResources()
	{
		clearPanels();
	}

	public static void showDialog(AppFrame host, String message)
	{
		showDialog(host, JOptionPane.INFORMATION_MESSAGE, message);
	}

	public static void showDialog(AppFrame host, int type, String message)
	{
		// A null colour is passed as the section colour for these plain dialogs.
		showDialog(host, null, type, message);
	}

	public static void showDialog(AppFrame host, Color color, int type, String message)
	{
		// Every showDialog overload ends here with mask set to true.
		showSectionMessage(host, color, type, message, true);
	}

	public static void showMessageDialog(AppFrame host, int type, String message)
	{
		showDialog(host, type, message);
	}

	public static void showError(AppFrame host, int type, String message)
	{
		// Errors bypass JMessagePanel and go to the host frame's own message handler.
		host.getMessageHandler().showError(type, message);
	}

	public static void showSectionMessage(AppFrame host, Color color, int type, String message)
	{
		showSectionMessage(host, color, type, message, true);
	}

	/** A message box in the section's colour; waits until it is closed. */
	public static void showSectionMessage(AppFrame host, Color color, int type, String message, boolean mask)
	{
		// Each call builds a new JMessagePanel for the host, so no message box is shared between
		// calls.
		JMessagePanel panel = new JMessagePanel(host);
		panel.setSectionColor(color);
		panel.display(type, message, mask);
	}
}
