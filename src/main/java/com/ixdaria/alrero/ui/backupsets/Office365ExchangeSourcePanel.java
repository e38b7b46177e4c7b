/*
 * Shows the Microsoft 365 source page as a column of shortcut check boxes (Outlook, OneDrive,
 * personal site, public folders, Teams chat) and maps them to and from the edited backup set.
 * Loading reads the selected sources and shortcut flags into the boxes, or applies a fixed default
 * when the backup set uses the default selection. Saving validates the choice, then writes the
 * public-folders source, the user's own path and the shortcut flags back before calling copy with
 * backupSet. After startPermissionCheck, checking Teams chat starts a background thread that may
 * ask for confirmation when OneDrive is off, then verifies or registers an application and stores
 * its client id and secret on the edited destination. The volatile verifying and
 * permissionVerified flags, shared by the UI and those threads, keep verification to one run at a
 * time and end it for good once it succeeds.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.afc.cloud.CloudContext;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudAccount;
import com.ixdaria.afc.cloud.microsoft.graph.resource.Application;
import com.ixdaria.afc.cloud.microsoft.graph.resource.PasswordCredential;
import com.ixdaria.afc.cloud.office365.Office365Exception;
import com.ixdaria.afc.cloud.office365.TenantLookup;
import com.ixdaria.afc.cloud.office365.exchange.ExchangeOnlineManager;
import com.ixdaria.afc.cloud.office365.exchange.GraphService;
import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.io.IOContext;
import com.ixdaria.afc.util.WorkerPool;
import com.ixdaria.alrero.BackupManagerFactory;
import com.ixdaria.alrero.SourcePage;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.BackupSetUtil;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.DialogUtil;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.IconCheckBox;
import com.ixdaria.alrero.uicomponent.ProgressListener;
import com.alrero.backupcmd.AppConfig;
import com.ixdaria.obcs.ErrorMessages;
import com.ixdaria.obcs.SelectionSummary;
import com.ixdaria.alrero.uicomponent.TitleLabel;
import com.ixdaria.obx.core.backup.file.BackupManager;
import com.ixdaria.obx.core.backup.office365.IOffice365Constants;
import com.ixdaria.obx.core.backup.office365.Office365BackupManager;
import com.ixdaria.obx.core.profile.AppRegistration;
import com.ixdaria.obx.cxp.cloud.BackupSet$Office365ShortcutSettings;
import com.ixdaria.obx.cxp.cloud.BackupSet$Office365ShortcutSettings$ShortcutType;
import com.ixdaria.obx.cxp.cloud.Office365ExchangeOnlineSettings;
import com.ixdaria.obx.cxp.cloud.SelectedSource;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;

import javax.swing.JPanel;

/**
 * This class is used to create UI panel for Microsoft 365 backup set
 */
public class Office365ExchangeSourcePanel extends BackupSourcePanel implements SourcePage, IOffice365Constants
{
	/**
	 * Read once when the class loads; only the exact text "true" (any case) in that system
	 * property makes loadContent fetch the backup manager and reload the selector.
	 */
	public static final boolean PREFETCH_ENABLED =
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.ui.Office365BackupSourceSelection.Prefetch"));

	private boolean sourceLoaded = false;

	protected ProgressListener waitPanel;

	protected SelectionSummary sourceSelector;
	protected Office365BackupManager backupManager;

	private final String usersPath = "Office 365/Users";
	private final String groupsPath = "Office 365/Groups";
	private final String siteCollectionsPath = "Office 365/Site Collections";
	private final String publicFoldersPath = "Office 365/Public Folders";
	private final String usersGroupPath = "Office 365/Users (Group)";
	
	/**
	 * Starts as true so verifyAppPermission returns at once until startPermissionCheck clears it;
	 * it is also set during a run so a second thread returns instead of verifying twice.
	 */
	private volatile boolean verifying = true;
	/**
	 * Once true, verifyAppPermission returns immediately for the rest of this panel's life, so the
	 * app is registered at most once per panel.
	 */
	private volatile boolean permissionVerified = false;

	/**
	 * Gates both check-box listeners: item changes made before startPermissionCheck has run
	 * trigger no confirmation dialog and no verification.
	 */
	private boolean initialized;

	/**
	 * Created lazily by getNoDataDialog and then reused.
	 */
	protected NoDataWarningDialog noDataDialog = null;

	/**
	 * The selector is built from the backupSet argument, but applyBackupSet later reloads it from
	 * editedBackupSet.
	 */
	public Office365ExchangeSourcePanel(final AppFrame context, BackupSet backupSet, Office365BackupManager manager)
	{	
		super(context);
		backupManager = manager;

		sourceSelector = new SelectionSummary(backupSet);
		waitPanel = new ProgressListener(context);

		// Exceptions from building the UI are printed and swallowed, so the constructor still
		// returns a panel even if a step failed.
		initialize();
	}
	
	private void initialize()
	{
		try
		{
			buildUi();
			configureView();
			initContent();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Must run after buildUi, because it uses contentPanel and teamsChatCheckBox, which buildUi
	 * creates.
	 */
	private void configureView()
	{
		contentPanel.setBackground(panelBackground);
		super.setContentPanel(contentPanel);
		super.add(contentContainer, BorderLayout.CENTER);
		
		// Unchecking before hiding matters because saveShortcutSettings stores isChecked even for
		// a hidden box, so an unsupported Teams chat is always saved as not included.
		if (!backupManager.isTeamsChatSupported())
		{
			teamsChatCheckBox.setChecked(false);	// uncheck before hiding
			teamsChatCheckBox.setVisible(false);
		}
	}
	
	@Override
	public void initContent()
	{
		super.initContent();
	}
	
	@Override
	public void onActivated()
	{
		super.onActivated();
		
		sourceLoaded = true;
	}
	
	@Override
	protected void applyBackupSet(BackupSet source)
	{
		super.applyBackupSet(source);
		// Reloads the selector from the edited copy, not from the source argument, so it reflects
		// what this page will save.
		sourceSelector.load(editedBackupSet);
	}
	
	@Override
	protected void loadContent()
	{
		outlookCheckBox.reset();
		oneDriveCheckBox.clear();
		personalSiteCheckBox.initialize();
		publicFoldersCheckBox.refresh();		
		teamsChatCheckBox.restore();
		
		// When prefetch is off, backupManager keeps the value given to the constructor.
		if (PREFETCH_ENABLED)
		{
			loadSource(editedBackupSet);
			updateSource();
		}
		
		// A default selection checks the four standard boxes instead of reading saved sources;
		// otherwise the saved selected sources and shortcut flags decide each box.
		if (!JBSetOffice365NewBuSrcPanel.isDefaultSourceSelection(backupSet))
		{
			applySelectedSources(editedBackupSet);
		}
		else
		{
			disableShortcuts();
		}
	}
	
	/**
	 * Fetches a manager only when none is set yet. It throws if the factory returns something
	 * other than an Office365BackupManager, for example null.
	 */
	private void loadSource(BackupSet backupSet)
	{
		if (backupManager != null)
		{
			return;
		}		
		
		BackupManager fileManager = BackupManagerFactory.getBackupManager(backupSet);
		if (!(fileManager instanceof Office365BackupManager))
		{
			throw new RuntimeException("[JBSetOffice365BuSrcPanel.loadSource] Microsoft 365 backup manager is not available.");
		}
		backupManager = (Office365BackupManager) fileManager;
	}
	
	@Override
	protected void startPermissionCheck()
	{
		// Clearing the flag before starting the thread lets that thread's verifyAppPermission run.
		// Setting initialized only afterwards means item changes made before this call are
		// ignored.
		verifying = false;
		
		new Thread()
		{
			public void run()
			{
				Office365ExchangeSourcePanel.this.verifyAppPermission();
			}
		}.start();

		initialized = true;
	}
	
	/**
	 * The method is synchronized, so the startup thread and listener threads run it one at a time.
	 * Each guard returns quietly: no destination, no account, a failed lookup (printed and then
	 * treated as no account), verification marked skipped, or Teams chat unchecked. Any of these
	 * leaves permissionVerified false, so a later check can try again.
	 */
	final synchronized void verifyAppPermission()
	{
		if (verifying || permissionVerified)
		{
			return;
		}
		
		Office365ExchangeOnlineSettings dest = backupSet != null ? backupSet.getOffice365ExchangeOnlineDestination() : null;
		CloudAccount tmpInfo = null;
		try
		{
			tmpInfo = dest != null ? (CloudAccount) backupSet.getAccessInfo(dest) : null;
		}
		catch (CloudException ce)
		{
			ce.printStackTrace();
		}
		if (tmpInfo == null || tmpInfo.isAppVerificationSkipped())
		{
			return;
		}
		
		if (!teamsChatCheckBox.isChecked())
		{
			return;
		}
		
		// Setting the flag before the long call blocks re-entry, and the finally block clears it
		// whether registration succeeds, returns null or throws.
		verifying = true;	// mark the process as started
		waitPanel.start(UiMessages.INSTANCE.getMessage("PLEASE_WAIT_MSG"));
		
		try
		{
			CloudAccount appInfo = verifyAndRegisterApp(tmpInfo);
			// Unchecking here fires a DESELECTED event, which onTeamsChatItemChanged ignores, so
			// it does not loop back into verification.
			if (appInfo == null)
			{
				// no app info returned, uncheck the "teams chat"
				teamsChatCheckBox.setChecked(false);
			}
			else
			{
				// The credentials go to the edited copy's destination, not to backupSet, so they
				// persist only if save succeeds.
				Office365ExchangeOnlineSettings newDest = editedBackupSet.getOffice365ExchangeOnlineDestination();

				newDest.setAppClientId(appInfo.getAppClientId());
				newDest.setAppClientSecret(appInfo.getAppClientSecret());
				
				permissionVerified = true;
			}
		}
		catch (Throwable ce)
		{
			DialogUtil.show(frame, themeColor, 0, "Verify application permission failed " + ce.getMessage(), false);
			teamsChatCheckBox.setChecked(false);	// uncheck the "teams chat" checkbox as well
		}
		finally
		{
			verifying = false;	// mark the process ended normally or abnormally
			waitPanel.stop();
		}
	}
	
	private void updateSource()
	{
		if (sourceSelector == null)
		{
			return;
		}
		
		sourceSelector.load(editedBackupSet);
	}
	
	/**
	 * Used for the default selection: Outlook, OneDrive, personal site and public folders are all
	 * checked, and Teams chat is unchecked only when its box is enabled.
	 */
	private void disableShortcuts()
	{
		outlookCheckBox.setChecked(true);
		oneDriveCheckBox.setChecked(true);
		personalSiteCheckBox.setChecked(true);
		publicFoldersCheckBox.setChecked(true);

		if (teamsChatCheckBox.isEnabled())
		{
			teamsChatCheckBox.setChecked(false);
		}
	}
	
	/*Sets up the backup set source selection.*/
	private void applySelectedSources(BackupSet backupset)
	{
		// Public folders start unchecked and are checked only if a selected source path equals
		// publicFoldersPath exactly. Shortcut flags are read from the backup set whenever any
		// selected path counts as an include-shortcuts path; several such paths give the same
		// result.
		publicFoldersCheckBox.setChecked(false);
		for (SelectedSource source : backupset.getSelectedSourceKeyList())
		{
			if (publicFoldersPath.equals(source.getPath()))
			{
				publicFoldersCheckBox.setChecked(true);
			}
			
			if (BackupSet.pathIsIncludeShortcuts(source.getPath()))
			{
				applyShortcutSettings(backupset);
			}
		}
	}
	
	private void applyShortcutSettings(BackupSet backupset)
	{
		BackupSet$Office365ShortcutSettings includeShortcuts = backupset.getIncludeShortcuts();
		
		// Public folders are not one of the shortcut types; their box is driven by the
		// selected-source list instead.
		outlookCheckBox.setChecked(includeShortcuts.isIncluded(BackupSet$Office365ShortcutSettings$ShortcutType.OUTLOOK));
		oneDriveCheckBox.setChecked(includeShortcuts.isIncluded(BackupSet$Office365ShortcutSettings$ShortcutType.ONEDRIVE));
		personalSiteCheckBox.setChecked(includeShortcuts.isIncluded(BackupSet$Office365ShortcutSettings$ShortcutType.PERSONAL_SITE));
		teamsChatCheckBox.setChecked(includeShortcuts.isIncluded(BackupSet$Office365ShortcutSettings$ShortcutType.TEAMS_CHAT));
	}
	
	@Override
	public String getHelpPage()
	{
		return "BS_Source_Office365ExOnline.html";
	}

	@Override
	protected void setContentEnabled(boolean enabled)
	{
		// not used.
	}

	/**
	 * Shows a blocking confirmation about Teams chat without OneDrive. If it is not accepted, the
	 * given box is flipped back, so a box that was just checked becomes unchecked and one just
	 * unchecked becomes checked.
	 */
	private void confirmTeamsChatToggle(final IconCheckBox itemToRevert)
	{
		TeamsWithoutOneDriveDialog confirmDialog =
			new TeamsWithoutOneDriveDialog(this, frame);
		
		confirmDialog.showMessage(2,
			ErrorMessages.DEFAULT.getMessage("MS365_TEAMS_WITHOUT_ONEDRIVE_MSG", ErrorMessages.DEFAULT.getMessage("MS365_TEAMS_CHAT"), ErrorMessages.DEFAULT.getMessage("ONEDRIVE")), true);
		if (!confirmDialog.isOkSelected())
		{
			// revert the item's state
			itemToRevert.setChecked(!itemToRevert.isChecked());
		}
	}
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JPanel contentPanel;
	private JPanel selectionPanel;
	private JPanel selectionBorderPanel;
	private TitleLabel selectItemsLabel;
	private JPanel selectionCenterPanel;
	private JPanel treePanel;
	private JPanel shortcutPanel;
	private JPanel shortcutListPanel;
	com.ixdaria.alrero.uicomponent.IconCheckBox oneDriveCheckBox;
	private com.ixdaria.alrero.uicomponent.IconCheckBox outlookCheckBox;
	private com.ixdaria.alrero.uicomponent.IconCheckBox personalSiteCheckBox;
	private com.ixdaria.alrero.uicomponent.IconCheckBox publicFoldersCheckBox;
	// End of variables declaration//GEN-END:variables
	com.ixdaria.alrero.uicomponent.IconCheckBox teamsChatCheckBox;

	/**
	 * Stacks the five boxes vertically in shortcutListPanel and nests that panel down to
	 * contentPanel at the top of this panel. The OneDrive and Teams chat boxes are anonymous
	 * subclasses that forward each item change to their handlers after the base handling.
	 */
	private void buildUi()
	{//GEN-BEGIN:initComponents
		// <editor-fold defaultstate="collapsed" desc="Generated Code">
	
		contentPanel = new javax.swing.JPanel();
		selectionPanel = new javax.swing.JPanel();
		selectItemsLabel = new com.ixdaria.alrero.uicomponent.TitleLabel();
		selectionBorderPanel = new javax.swing.JPanel();
		selectionCenterPanel = new javax.swing.JPanel();
		treePanel = new javax.swing.JPanel();
		shortcutPanel = new javax.swing.JPanel();
		shortcutListPanel = new javax.swing.JPanel();
		outlookCheckBox = new com.ixdaria.alrero.uicomponent.IconCheckBox();
		oneDriveCheckBox = new com.ixdaria.alrero.uicomponent.IconCheckBox()
		{
			@Override
			public void onItemStateChanged(ItemEvent e)
			{
				super.onItemStateChanged(e);
				
				onOneDriveItemChanged(e);
			}
		};
		personalSiteCheckBox = new com.ixdaria.alrero.uicomponent.IconCheckBox();
		publicFoldersCheckBox = new com.ixdaria.alrero.uicomponent.IconCheckBox();
		teamsChatCheckBox = new com.ixdaria.alrero.uicomponent.IconCheckBox()
		{
			@Override
			public void onItemStateChanged(ItemEvent e)
			{
				super.onItemStateChanged(e);
				
				onTeamsChatItemChanged(e);
			}
		};
		
		setOpaque(false);
		setLayout(new java.awt.BorderLayout(0, 10));
		
		contentPanel.setOpaque(false);
		contentPanel.setLayout(new java.awt.BorderLayout(0, 10));
		
		selectionPanel.setOpaque(false);
		selectionPanel.setLayout(new java.awt.BorderLayout());
		
		selectItemsLabel.setText(ErrorMessages.DEFAULT.getMessage("SELECT_ITEMS_AND_FOLDERS_TO_BACKUP")); // NOI18N
		selectionPanel.add(selectItemsLabel, java.awt.BorderLayout.NORTH);
		
		selectionBorderPanel.setBorder(
			javax.swing.BorderFactory.createEmptyBorder(3, 0, 0, 0));
		selectionBorderPanel.setOpaque(false);
		selectionBorderPanel.setLayout(new java.awt.BorderLayout());
		
		selectionCenterPanel.setOpaque(false);
		selectionCenterPanel.setLayout(new java.awt.BorderLayout());
		
		treePanel.setOpaque(false);
		treePanel.setLayout(new java.awt.BorderLayout());
		
		shortcutPanel.setOpaque(false);
		shortcutPanel.setLayout(new java.awt.BorderLayout());
		
		shortcutListPanel.setBorder(
			javax.swing.BorderFactory.createEmptyBorder(3, 0, 0, 0));
		shortcutListPanel.setOpaque(false);
		shortcutListPanel.setLayout(
			new javax.swing.BoxLayout(shortcutListPanel,
				javax.swing.BoxLayout.Y_AXIS));
		
		outlookCheckBox.setBorder(
			javax.swing.BorderFactory.createEmptyBorder(0, 5, 5, 0));
		outlookCheckBox.setImage(new javax.swing.ImageIcon(getClass().getResource(
			"/images/rcmdsrc_Outlook_24.png"))); // NOI18N
		outlookCheckBox.setCaption(ErrorMessages.DEFAULT.getMessage("OUTLOOK")); // NOI18N
		shortcutListPanel.add(outlookCheckBox);
		
		oneDriveCheckBox.setBorder(
			javax.swing.BorderFactory.createEmptyBorder(0, 5, 5, 0));
		oneDriveCheckBox.setImage(new javax.swing.ImageIcon(getClass().getResource(
			"/images/rcmdsrc_OneDrive_24.png"))); // NOI18N
		oneDriveCheckBox.setCaption(ErrorMessages.DEFAULT.getMessage("ONEDRIVE")); // NOI18N
		shortcutListPanel.add(oneDriveCheckBox);
		
		personalSiteCheckBox.setBorder(
			javax.swing.BorderFactory.createEmptyBorder(0, 5, 5, 0));
		personalSiteCheckBox.setImage(
			new javax.swing.ImageIcon(getClass().getResource(
				"/images/rcmdsrc_PersonalSite_24.png"))); // NOI18N
		personalSiteCheckBox.setCaption(ErrorMessages.DEFAULT.getMessage("PERSONAL_SITE")); // NOI18N
		shortcutListPanel.add(personalSiteCheckBox);
		
		publicFoldersCheckBox.setBorder(
			javax.swing.BorderFactory.createEmptyBorder(0, 5, 5, 0));
		publicFoldersCheckBox.setImage(
			new javax.swing.ImageIcon(getClass().getResource(
				"/images/rcmdsrc_PublicFolders_24.png"))); // NOI18N
		publicFoldersCheckBox.setCaption(ErrorMessages.DEFAULT.getMessage("PUBLIC_FOLDERS")); // NOI18N
		shortcutListPanel.add(publicFoldersCheckBox);
		
		teamsChatCheckBox.setBorder(
			javax.swing.BorderFactory.createEmptyBorder(0, 5, 5, 0));
		teamsChatCheckBox.setImage(
			new javax.swing.ImageIcon(getClass().getResource(
				"/images/rcmdsrc_TeamsChat_24.png")));
		teamsChatCheckBox.setCaption(ErrorMessages.DEFAULT.getMessage("MS365_TEAMS_CHAT"));
		shortcutListPanel.add(teamsChatCheckBox);
		
		shortcutPanel.add(shortcutListPanel, java.awt.BorderLayout.WEST);
		
		treePanel.add(shortcutPanel, java.awt.BorderLayout.PAGE_START);
		
		selectionCenterPanel.add(treePanel, java.awt.BorderLayout.PAGE_START);
		
		selectionBorderPanel.add(selectionCenterPanel,
			java.awt.BorderLayout.NORTH);
		
		selectionPanel.add(selectionBorderPanel, java.awt.BorderLayout.CENTER);
		
		contentPanel.add(selectionPanel, java.awt.BorderLayout.PAGE_END);
		
		add(contentPanel, java.awt.BorderLayout.PAGE_START);
		// </editor-fold>
	}//GEN-END:initComponents
	
	/**
	 * <p>Updates the selected sources and shortcut settings of the edited backup set.</p>
	 */
	private void updateSelectedSources()
	{
		// Clears any child selections and deselections below the public-folders path first, so the
		// folder is saved either as a whole or not at all.
		removeSourceChildren(publicFoldersPath);
		
		if (publicFoldersCheckBox.isChecked())
		{
			editedBackupSet.doUserSelect(publicFoldersPath);
		}
		
		//select user
		String userPath = "Office 365/Users/" +
			editedBackupSet.getOffice365ExchangeOnlineDestination().getUserName();
		if (!editedBackupSet.isSelected(userPath))
		{
			editedBackupSet.doUserSelect(userPath);
		}
		
		saveShortcutSettings();
	}
	
	private void removeSourceChildren(String sourcePath)
	{
		editedBackupSet.removeChildSelectedSource(sourcePath, false);
		editedBackupSet.removeChildDeselectedSource(sourcePath, false);
	}
	
	private void saveShortcutSettings()
	{
		// Builds fresh settings from the four shortcut boxes, so any earlier shortcut flags on the
		// backup set are replaced, not merged.
		BackupSet$Office365ShortcutSettings includeShortcuts = new BackupSet$Office365ShortcutSettings();
		includeShortcuts.clearAll();
		
		includeShortcuts.setIncluded(BackupSet$Office365ShortcutSettings$ShortcutType.OUTLOOK, outlookCheckBox.isChecked());
		includeShortcuts.setIncluded(BackupSet$Office365ShortcutSettings$ShortcutType.ONEDRIVE, oneDriveCheckBox.isChecked());
		includeShortcuts.setIncluded(BackupSet$Office365ShortcutSettings$ShortcutType.PERSONAL_SITE, personalSiteCheckBox.isChecked());
		includeShortcuts.setIncluded(BackupSet$Office365ShortcutSettings$ShortcutType.TEAMS_CHAT, teamsChatCheckBox.isChecked());
				
		editedBackupSet.updateIncludeShortcuts(includeShortcuts.toValue());
	}
	
	private boolean isNothingSelected()
	{
		// Teams chat counts only while it is visible. For example, with Outlook, OneDrive,
		// personal site and public folders all unchecked and Teams chat hidden, this returns true
		// even if the hidden box were checked.
		if (!outlookCheckBox.isChecked() && 
			!oneDriveCheckBox.isChecked() && 
			!personalSiteCheckBox.isChecked() &&
			(!teamsChatCheckBox.isVisible() || !teamsChatCheckBox.isChecked()) &&
			!publicFoldersCheckBox.isChecked())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private NoDataWarningDialog getNoDataDialog()
	{
		// The theme colour and OK text are set only when the dialog is first created.
		if (noDataDialog == null)
		{
			noDataDialog = new NoDataWarningDialog(this, frame, true);
			noDataDialog.setThemeColor(themeColor);
			noDataDialog.setOkText(UiMessages.INSTANCE.getMessage("OK"));
		}
		return noDataDialog;
	}
	
	/**
	 * @return true if the source was saved successfully.
	 */
	@Override
	public boolean save() throws Exception
	{
		// Returns false after the warning, so nothing is written to the edited copy when every box
		// is unchecked.
		if(isNothingSelected())
		{
			getNoDataDialog().showMessage(2, ErrorMessages.DEFAULT.getMessage("M365_BACKUP_NO_DATA_WARNING"), true);
			return false;
		}
		
		updateSelectedSources();
		if (editedBackupSet == null)
		{
			return false;
		}
	
		// validation
		if (editedBackupSet.getSelectedSourceKeyList().isEmpty())
		{
			throw new Exception(getNoSourceMessage());
		}
		
		// Reached only after every check passes; this is the only place in save where backupSet is
		// handed over, right before reporting success.
		editedBackupSet.copy(backupSet);
		return true;
	}
	
	/**
	 * Looks up the tenant name from the account's tenant id, opens a Graph service through an
	 * Exchange Online manager with four workers, and fetches or creates the registered
	 * application. It then builds a copy of the account with a possibly new client id and secret
	 * and passes it to BackupSetUtil.grantAppPermission, whose result, possibly null, is returned.
	 */
	private CloudAccount verifyAndRegisterApp(CloudAccount tmpInfo) throws Office365Exception, RestClientException
	{
		String tenantId = tmpInfo.getTenantId();
		AppConfig appConfig = AppContextHolder.getAppConfig();
		String tenantName =
			TenantLookup.lookup(tenantId, appConfig.getProxyInfo(), 0).tenantName; // get tenant name from tenant id
		String appName = AppRegistration.APP_NAME;
		
		GraphService service = new ExchangeOnlineManager(tmpInfo, appConfig.getWorkingDir(), new WorkerPool(4), new CloudContext(), new IOContext(), false).getGraphService();
		Application appObj = AppRegistration.getOrCreateApplication(service, tmpInfo, appName, tenantName);
		
		// The secret comes from the first password credential of the application when it has any.
		// Otherwise the account's current secret is kept.
		String appClientSecret = !appObj.getPasswordCredentials().isEmpty() ?
			((PasswordCredential) appObj.getPasswordCredentials().get(0)).getSecretText() : // existing secret key
			tmpInfo.getAppClientSecret(); // fall back to the current secret key
		// The client id changes only when a non-empty secret was found. For example, an
		// application with no credentials and an account with an empty secret keeps the account's
		// own client id, so the pair stays consistent.
		String appClientId = appClientSecret == null || "".equals(appClientSecret) ?
			tmpInfo.getAppClientId() : // no secret key, keep the current client id
			appObj.getAppId(); // use the client id of the application
		
		CloudAccount appInfo = new CloudAccount(
			tmpInfo.getAccountType(),
			tmpInfo.getUserName(),
			tmpInfo.getPassword(),
			tmpInfo.getEnvironment(),
			tmpInfo.getEndpoint(),
			tmpInfo.getRegion(),
			tmpInfo.getAuthMode(),
			appClientId,
			appClientSecret,
			tmpInfo.getTenantId(),
			tmpInfo.getTenantDomain(),
			tmpInfo.getCertificatePath(),
			tmpInfo.getCertificatePassword(),
			tmpInfo.getAccessToken(),
			tmpInfo.getRefreshToken(),
			tmpInfo.getTokenExpiry());
		// Replaces the tenant id copied from tmpInfo with the one the Graph service reports.
		appInfo.setTenantId(service.getTenantId()); // keep track of the tenant id
		
		return BackupSetUtil.grantAppPermission(frame, themeColor, appInfo, tenantName);
	}
	
	/**
	 * Reacts only to checking Teams chat after startPermissionCheck. The work runs on a new thread
	 * because the confirmation dialog blocks and verification makes network calls.
	 */
	private void onTeamsChatItemChanged(final ItemEvent e)
	{
		if (!initialized)
		{
			return;
		}
		
		if (e.getStateChange() != ItemEvent.SELECTED)
		{
			return;
		}
		
		new Thread()
		{
			public void run()
			{
				// if "One Drive" is selected then skip this check
				if (!oneDriveCheckBox.isChecked())
				{
					confirmTeamsChatToggle(teamsChatCheckBox);
				}
				
				// only start the checking process when the "teams chat" checkbox is checked
				if (e.getStateChange() == ItemEvent.SELECTED)
				{
					// If the confirmation above reverted Teams chat, verifyAppPermission finds the
					// box unchecked and returns without registering anything.
					verifyAppPermission();
				}
			}
		}.start();
	}

	/**
	 * Reacts only to unchecking OneDrive while Teams chat is checked. If the user declines the
	 * confirmation, OneDrive is checked again.
	 */
	private void onOneDriveItemChanged(final ItemEvent e)
	{
		if (!initialized)
		{
			return;
		}
		
		if (e.getStateChange() != ItemEvent.DESELECTED)
		{
			return;
		}
		
		// if teams chat item is not checked then skip the check
		if (!teamsChatCheckBox.isChecked())
		{
			return;
		}
		
		new Thread()
		{
			public void run()
			{
				confirmTeamsChatToggle(oneDriveCheckBox);
			}
		}.start();
	}
}
