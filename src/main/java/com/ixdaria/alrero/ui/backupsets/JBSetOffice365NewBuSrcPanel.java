/*
 * Builds the Swing page where a user picks which Office 365 users, groups, SharePoint site
 * collections and public folders a backup set covers, and which data types (shortcuts) go with
 * them. On load, loadSelections either maps the set's stored selected and deselected source paths
 * onto the radio buttons and toggles, or falls back to the all-sources defaults. When the prefetch
 * system property is on, it first lists every source from the backup manager to fill the selection
 * summary. Each "Select" link builds a per-category selection panel on a background thread, and
 * every panel reports back through one shared listener that replaces workingSet. saveSources
 * validates the choices, writes root paths and shortcut flags into workingSet, then calls
 * workingSet.copy with originalSet, while checking a Teams shortcut can trigger a one-time app
 * permission registration.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.afc.cloud.CloudAccount;
import com.ixdaria.afc.cloud.CloudContext;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.microsoft.graph.resource.Application;
import com.ixdaria.afc.cloud.microsoft.graph.resource.PasswordCredential;
import com.ixdaria.afc.cloud.microsoft.graph.resource.User;
import com.ixdaria.afc.cloud.office365.Constant$Office365DummyFolder;
import com.ixdaria.afc.cloud.office365.Office365Exception;
import com.ixdaria.afc.cloud.office365.Office365Util;
import com.ixdaria.afc.cloud.office365.exchange.ExchangeOnlineManager;
import com.ixdaria.afc.cloud.office365.exchange.GraphService;
import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.io.FileOperations;
import com.ixdaria.afc.util.ThreadLimiter;
import com.ixdaria.alrero.BackupManagerFactory;
import com.ixdaria.alrero.SourcePage;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.BackupSetUtil;
import com.ixdaria.alrero.ui.DialogUtil;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.uicomponent.ConfirmDialog;
import com.ixdaria.alrero.uicomponent.ProgressListener;
import com.ixdaria.alrero.uicomponent.ShortcutCheckBox;
import com.ixdaria.alrero.uicomponent.ShortcutGroupToggle;
import com.alrero.backupcmd.AppConfig;
import com.ixdaria.obcs.LabeledCheckBox;
import com.ixdaria.obcs.ErrorMessages;
import com.ixdaria.obcs.RadioButton;
import com.ixdaria.obcs.LinkLabel;
import com.ixdaria.obcs.SelectionSummary;
import com.ixdaria.obcs.TextLabel;
import com.ixdaria.obcs.UserGroupEntry;
import com.ixdaria.obx.core.backup.file.BackupManager;
import com.ixdaria.obx.core.backup.file.CloseableIterator;
import com.ixdaria.obx.core.backup.office365.IOffice365Constants;
import com.ixdaria.obx.core.backup.office365.Office365BackupManager;
import com.ixdaria.obx.core.backup.office365.Office365Folder;
import com.ixdaria.obx.core.backup.office365.Office365Listing;
import com.ixdaria.obx.core.backup.office365.Office365User;
import com.ixdaria.obx.core.profile.AppRegistration;
import com.ixdaria.obx.cxp.cloud.BackupSet$Office365ShortcutSettings;
import com.ixdaria.obx.cxp.cloud.BackupSet$Office365ShortcutSettings$ShortcutType;
import com.ixdaria.obx.cxp.cloud.DeselectedSource;
import com.ixdaria.obx.cxp.cloud.Office365ExchangeOnlineSettings;
import com.ixdaria.obx.cxp.cloud.SelectedSource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JBSetOffice365NewBuSrcPanel extends SourcePanelBase implements SourcePage, IOffice365Constants {

  /**
   * Read once when the class loads; any letter case of "true" turns prefetch on, and an absent
   * property leaves it off. It decides whether loadSelections lists all sources up front and
   * whether the "n selected" labels are shown next to the specific radios.
   */
  public static final boolean prefetchEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.ui.Office365BackupSourceSelection.Prefetch"));

  private boolean sourceShown = false;
  /**
   * Shared progress indicator, used by the permission check and by the four selection panel
   * builders; every path that shows it also hides it in a finally block.
   */
  protected ProgressListener waitDialog;
  /**
   * Holds the selected counts and total counts that drive the radio sync, the selection labels and
   * the empty-selection warnings; it is reloaded from workingSet whenever the set changes.
   */
  protected SelectionSummary selectionSummary;
  /**
   * May be null after the constructor; ensureBackupManager resolves it from the backup set on
   * first need and keeps it for the life of the page.
   */
  protected Office365BackupManager backupManager;
  /**
   * Built on the first click of the users "Select" link and then reused, and rebuilt when the
   * unlicensed-user option has changed since it was built; reset to null when building fails.
   */
  protected JBSetOffice365UsersSelectionPanel usersSelectionPanel;
  /**
   * The groups, sites and public folders panels are built once on first use and reused; each is
   * set back to null if building it throws, so the next click tries again.
   */
  protected JBSetOffice365ItemsSelectionPanel groupsSelectionPanel;
  protected JBSetOffice365ItemsSelectionPanel sitesSelectionPanel;
  protected JBSetOffice365ItemsSelectionPanel publicFoldersSelectionPanel;
  /**
   * Root paths of the four source categories, matched by prefix; "Office 365/Users" is itself a
   * prefix of "Office 365/Users (Group)", so a startsWith test on usersPath also accepts
   * user-group paths.
   */
  private static String usersPath = "Office 365/Users";
  private static String groupsPath = "Office 365/Groups";
  private static String sitesPath = "Office 365/Site Collections";
  private static String publicFoldersPath = "Office 365/Public Folders";
  private static String usersGroupPath = "Office 365/Users (Group)";
  /**
   * The source lists below are filled only by loadSources, which runs only when prefetch is on;
   * without prefetch they stay null and are passed to the selection panels as null.
   */
  List<Office365User> userList;
  List<Office365Folder> groupList;
  List<Office365Folder> siteList;
  List<Office365Folder> publicFolderList;
  List<Office365User> userAccountList;
  List<UserGroupEntry> userGroupList;
  /**
   * Stays null until the exclude-unlicensed checkbox fires an item event; every reader compares it
   * with EXCLUDE_UNLICENSED, so null counts as including unlicensed users.
   */
  private JBSetOffice365NewBuSrcPanel$LicensedUserOptions licensedUserOption;
  /**
   * Starts true so verifyAppPermission does nothing until startPermissionCheck clears it;
   * afterwards it marks a check in progress, which blocks overlapping runs. Volatile because
   * handler threads read it.
   */
  private volatile boolean verifying = true;
  /**
   * Set once a registration succeeds; from then on verifyAppPermission returns at once for the
   * life of this page.
   */
  private volatile boolean permissionVerified = false;
  /**
   * Set by startPermissionCheck; until then all four Teams-related checkbox handlers return early,
   * so boxes checked while loading selections raise no prompts and start no permission check.
   */
  private boolean sourceLoaded;
  /**
   * The exclude setting the cached users panel was built with; showUsersSelection rebuilds the
   * panel when the current option differs from it.
   */
  boolean unlicensedExcluded = false;
  /**
   * Shared callback for all four selection panels. onSetChanged replaces workingSet with a clone
   * of the reported set, reloads the summary from it and then resyncs the "all" radios, so a panel
   * that ends up with every item picked flips its category back to "all".
   */
  final SourceSelectionListener selectionListener = new SourceSelectionListener() {
    @Override
    public void onSetChanged(BackupSet set) {
      workingSet = (BackupSet) set.clone();
      if (selectionSummary != null) {
        selectionSummary.load(workingSet);
      }
      syncSelectionRadios();
    }

    @Override
    public void onCleared() {
    }
  };
  /**
   * Created on first use by getMessageDialog and reused for every warning.
   */
  protected Office365InfoDialog messageDialog = null;
  private TextLabel allSourcesHint;
  private TextLabel backupSetHint;
  RadioButton allPublicFoldersRadio;
  private ButtonGroup publicFoldersRadioGroup;
  private ShortcutGroupToggle publicFoldersToggle;
  private JPanel publicFoldersHeaderPanel;
  private JPanel publicFoldersRadioPanel;
  protected LinkLabel publicFoldersSelectLink;
  private JPanel specificPublicFoldersPanel;
  private RadioButton specificPublicFoldersRadio;
  private TextLabel publicFoldersSelectionLabel;
  JPanel publicFoldersContentPanel;
  private RadioButton allGroupsRadio;
  private ButtonGroup groupsRadioGroup;
  private ShortcutGroupToggle groupsToggle;
  private JPanel groupShortcutsPanel;
  private ShortcutCheckBox groupMailShortcut;
  private JPanel groupShortcutIconsPanel;
  private JPanel groupsOptionsPanel;
  private JPanel groupsRadioPanel;
  protected LinkLabel groupsSelectLink;
  private JPanel specificGroupsPanel;
  private RadioButton specificGroupsRadio;
  private TextLabel groupsSelectionLabel;
  JPanel groupsChoicePanel;
  private ShortcutCheckBox groupSiteShortcut;
  private ShortcutCheckBox teamsChannelShortcut;
  private JPanel groupsShortcutPanel;
  private JPanel sourceHintPanel;
  private JPanel dataTypesContentPanel;
  private JPanel usersRadioPanel;
  private JPanel publicFoldersOptionPanel;
  private JPanel dataTypesPanel;
  private JPanel dataTypesOptionsPanel;
  private JPanel sitesOptionsPanel;
  private TextLabel dataTypesPromptLabel;
  private JPanel shortcutsPanel;
  private JPanel contentPanel;
  private TextLabel usersPromptLabel;
  RadioButton allSitesRadio;
  private ButtonGroup sitesRadioGroup;
  private ShortcutGroupToggle sitesToggle;
  private JPanel sitesHeaderPanel;
  private JPanel sitesRadioPanel;
  protected LinkLabel sitesSelectLink;
  private JPanel specificSitesPanel;
  private RadioButton specificSitesRadio;
  private TextLabel sitesSelectionLabel;
  JPanel sitesContentPanel;
  private JPanel sitesPanel;
  private LabeledCheckBox excludeUnlicensedCheckBox;
  private RadioButton allUsersRadio;
  private ButtonGroup usersRadioGroup;
  private JPanel shortcutIconsPanel;
  private JPanel shortcutsFlowPanel;
  private ShortcutCheckBox oneDriveShortcut;
  private ShortcutCheckBox outlookShortcut;
  private JPanel usersOptionsPanel;
  protected LinkLabel usersSelectLink;
  private JPanel specificUsersPanel;
  private RadioButton specificUsersRadio;
  private TextLabel usersSelectionLabel;
  private JPanel usersContentPanel;
  private ShortcutCheckBox personalSiteShortcut;
  private ShortcutCheckBox teamsChatShortcut;

  /**
   * backupManager may be null here; ensureBackupManager fills it later from the set. The summary
   * starts from the given set, and initialize builds the components before the page is used.
   */
  public JBSetOffice365NewBuSrcPanel(AppFrame uiContext, BackupSet set, Office365BackupManager backupManager) {
    super(uiContext);
    this.backupManager = backupManager;
    selectionSummary = new SelectionSummary(set);
    waitDialog = new ProgressListener(uiContext);
    initialize();
  }

  /**
   * Order matters: setupLayout and refreshTexts both use the components that createComponents
   * builds. Any exception is printed and swallowed, so construction still returns even if the
   * component tree is incomplete.
   */
  private void initialize() {
    try {
      createComponents();
      setupLayout();
      refreshTexts();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Wraps the content into the base class's wrapper and places it at the centre of this panel.
   */
  private void setupLayout() {
    contentPanel.setBackground(backgroundColor);
    groupsToggle.setToggleGap(5);
    sitesToggle.setToggleGap(5);
    publicFoldersToggle.setToggleGap(5);

    wrapContent(contentPanel);
    add(contentWrapper, BorderLayout.CENTER);

    // Only a resolved manager that reports no Teams support hides anything: Teams Chat is
    // unchecked and hidden, the groups toggle is turned off and the whole groups section is
    // hidden. With a null manager the Teams options stay visible.
    if(backupManager != null && !backupManager.isTeamsSupported()) {
      teamsChatShortcut.setChecked(false);
      teamsChatShortcut.setVisible(false);
      groupsToggle.setToggleSelected(false);
      groupsShortcutPanel.setVisible(false);
    }

    // Done last so the "all" radios reflect the summary built in the constructor.
    syncSelectionRadios();
  }

  @Override
  public void refreshTexts() {
    super.refreshTexts();
    if (allSourcesHint == null) {
      return;
    }
    allSourcesHint.setText(UiMessages.instance.getMessage("CBK_GO_BACKUP_SOURCE_DESCRIPTION_1"));
    backupSetHint.setText(UiMessages.instance.getMessage("CBK_GO_BACKUP_SOURCE_DESCRIPTION_2"));

    usersPromptLabel.setText(ErrorMessages.instance.getMessage("SELECT_USER_TO_BACKUP"));
    allUsersRadio.setText(ErrorMessages.instance.getMessage("MS365_BACKUP_ALL_USERS"));
    specificUsersRadio.setText(ErrorMessages.instance.getMessage("MS365_SELECT_SPECIFIC"));
    usersSelectLink.setLinkText(ErrorMessages.instance.getMessage("MS365_SELECT"));
    usersSelectionLabel.setText(ErrorMessages.instance.getMessage("MS365_NO_SELECTION"));
    excludeUnlicensedCheckBox.setText(ErrorMessages.instance.getMessage("MS365_AUTO_EXCLUDE_UNLICENSED_USERS"));
    dataTypesPromptLabel.setText(ErrorMessages.instance.getMessage("SELECT_DATA_TYPE_TO_BACKUP"));
    outlookShortcut.setShortcutText(ErrorMessages.instance.getMessage("OUTLOOK"));
    oneDriveShortcut.setShortcutText(ErrorMessages.instance.getMessage("ONEDRIVE"));
    personalSiteShortcut.setShortcutText(ErrorMessages.instance.getMessage("PERSONAL_SITE"));
    teamsChatShortcut.setShortcutText(ErrorMessages.instance.getMessage("MS365_TEAMS_CHAT"));

    groupsToggle.setToggleText(ErrorMessages.instance.getMessage("MS365_SHORTCUT_GROUPS"));
    allGroupsRadio.setText(ErrorMessages.instance.getMessage("MS365_BACKUP_ALL_GROUPS"));
    specificGroupsRadio.setText(ErrorMessages.instance.getMessage("MS365_SELECT_SPECIFIC"));
    groupsSelectLink.setLinkText(ErrorMessages.instance.getMessage("MS365_SELECT"));
    groupsSelectionLabel.setText(ErrorMessages.instance.getMessage("MS365_NO_SELECTION"));
    groupMailShortcut.setShortcutText(ErrorMessages.instance.getMessage("MS365_GROUP_MAIL"));
    groupSiteShortcut.setShortcutText(ErrorMessages.instance.getMessage("MS365_GROUP_SITE"));
    teamsChannelShortcut.setShortcutText(ErrorMessages.instance.getMessage("MS365_TEAMS_CHANNEL"));

    sitesToggle.setToggleText(ErrorMessages.instance.getMessage("MS365_SHORTCUT_SHAREPOINT_SITES"));
    allSitesRadio.setText(ErrorMessages.instance.getMessage("MS365_BACKUP_ALL_SHAREPOINT_SITES"));
    specificSitesRadio.setText(ErrorMessages.instance.getMessage("MS365_SELECT_SPECIFIC"));
    sitesSelectLink.setLinkText(ErrorMessages.instance.getMessage("MS365_SELECT"));
    sitesSelectionLabel.setText(ErrorMessages.instance.getMessage("MS365_NO_SELECTION"));

    publicFoldersToggle.setToggleText(ErrorMessages.instance.getMessage("MS365_SHORTCUT_PUBLIC_FOLDERS"));
    allPublicFoldersRadio.setText(ErrorMessages.instance.getMessage("MS365_BACKUP_ALL_PUBLIC_FOLDERS"));
    specificPublicFoldersRadio.setText(ErrorMessages.instance.getMessage("MS365_SELECT_SPECIFIC"));
    publicFoldersSelectLink.setLinkText(ErrorMessages.instance.getMessage("MS365_SELECT"));
    publicFoldersSelectionLabel.setText(ErrorMessages.instance.getMessage("MS365_NO_SELECTION"));
  }

  @Override
  public void onShown() {
    super.onShown();
    sourceShown = true;
    if (sourceShown) {
      sourceHintPanel.setVisible(true);
      groupsRadioPanel.setVisible(false);
      sitesRadioPanel.setVisible(false);
      publicFoldersRadioPanel.setVisible(false);
    }
  }

  @Override
  protected void setBackupSet(BackupSet set) {
    super.setBackupSet(set);
    selectionSummary.load(workingSet);
  }

  @Override
  protected void loadSelections() {
    outlookShortcut.prepareForOutlook();
    oneDriveShortcut.prepareForOneDrive();
    personalSiteShortcut.prepareForPersonalSite();
    teamsChatShortcut.prepareForTeamsChat();
    groupMailShortcut.prepareForGroupMail();
    groupSiteShortcut.prepareForGroupSite();
    teamsChannelShortcut.prepareForTeamsChannel();

    if (prefetchEnabled) {
      // Prefetch path: loadSources lists all four categories and can throw a RuntimeException from
      // the groups, sites or public folders listing; the summary then gets totals for whatever
      // loaded.
      ensureBackupManager(workingSet);
      loadSources();
      updateSelectionSummary();
    }
    else {
      // Without prefetch the totals are unknown, so the count labels stay hidden;
      // setSelectionState also keeps them hidden for specific radios in this mode.
      usersSelectionLabel.setVisible(false);
      groupsSelectionLabel.setVisible(false);
      sitesSelectionLabel.setVisible(false);
      publicFoldersSelectionLabel.setVisible(false);
    }

    // Tested on originalSet rather than workingSet, so the defaults apply only when the stored set
    // holds no choices beyond the users root and the shortcut entry.
    if(!JBSetOffice365NewBuSrcPanel.isDefaultSourceSelection(originalSet)) {
      applySelectedSources(workingSet);
    }
    else {
      enableShortcutOptions();
      allUsersRadio.setSelected(true);
      // The default branch needs the backup manager for the Teams support test, so it is resolved
      // here even without prefetch, and a missing manager throws out of loadSelections.
      ensureBackupManager(workingSet);
      // The groups radio is set to "all" only when Teams is supported; otherwise the groups
      // section stays as setupLayout left it.
      if(backupManager.isTeamsSupported()) {
        allGroupsRadio.setSelected(true);
      }
      allSitesRadio.setSelected(true);
      allPublicFoldersRadio.setSelected(true);
      excludeUnlicensedCheckBox.setSelected(true);
    }
  }

  /**
   * Treats a set as default when it is an Office 365 set with no selected sources, or with at most
   * two whose paths are each the shortcut entry or exactly the users root, and which has
   * include-shortcuts. Example: [Office 365/Users, shortcuts] gives true; [Office 365/Users,
   * Office 365/Groups] gives false in the loop; [Office 365/Users] alone passes the loop but still
   * gives false when hasIncludeShortcuts is false. Non-Office 365 sets are never default.
   */
  public static boolean isDefaultSourceSelection(BackupSet set) {
    List<SelectedSource> selSrcs = set.getSelectedSourceKeyList();
    if (!BackupSetUtil.isOffice365Set(set)) {
      return false;
    } else if (selSrcs == null || selSrcs.isEmpty()) {
      return true;
    }

    if (selSrcs.size() > 2) {
      return false;
    }
    for (SelectedSource selSrc : selSrcs) {
      String srcPath = selSrc.getPath();
      // The users root is compared case-sensitively here, while applySelectedSources compares it
      // ignoring case.
      if (!BackupSet.pathIsIncludeShortcuts(srcPath) && !usersPath.equals(srcPath)) {
        return false;
      }
    }
    return set.hasIncludeShortcuts();
  }

  /**
   * No-op once a manager is known. Otherwise asks the factory for the set's manager and throws a
   * RuntimeException if it is not an Office365BackupManager, which also covers a null result.
   * Background callers catch it; loadSelections and saveSources let it propagate.
   */
  private void ensureBackupManager(BackupSet workingSet) {
    if (backupManager != null) {
      return;
    }

    BackupManager fileBackupManager = BackupManagerFactory.getBackupManager(workingSet);
    if (!(fileBackupManager instanceof Office365BackupManager)) {
      throw new RuntimeException("[JBSetOffice365BuSrcPanel.loadSource] Microsoft 365 backup manager is not available.");
    }
    this.backupManager = (Office365BackupManager) fileBackupManager;
  }

  @Override
  protected void startPermissionCheck() {
    verifying = false;
    new Thread() {
      @Override
      public void run() {
        verifyAppPermission();
      }
    }.start();
    sourceLoaded = true;
  }

  /**
   * Synchronized, so checks started from several handler threads run one at a time, and a waiting
   * caller then sees permissionVerified or the cleared flag. It does nothing unless it is armed
   * and unverified, the original set has an Exchange Online destination with a cloud account whose
   * permission is not yet updated, and a Teams shortcut is checked. Success stores the new app
   * credentials in workingSet; a null account or any Throwable unchecks both Teams shortcuts.
   */
  final synchronized void verifyAppPermission() {
    // if application details already validated, no need to do it again
    if (verifying || permissionVerified) {
      return;
    }
    // A null originalSet or a set without this destination leaves the account null, and the method
    // returns below.
    Office365ExchangeOnlineSettings office365ExchangeOnlineDestination = (originalSet != null ? originalSet.getOffice365ExchangeOnlineDestination() : null);
    CloudAccount cloudAccount = null;
    try {
      // A CloudException is printed and the account stays null, which ends the method without
      // touching the shortcuts.
      cloudAccount = (office365ExchangeOnlineDestination != null ? (CloudAccount) originalSet.getAccessInfo(office365ExchangeOnlineDestination) : null);
    } catch (CloudException e) {
      e.printStackTrace();
    }
    if (cloudAccount == null || cloudAccount.isPermissionUpdated()) {
      return;
    }
    // Registration is needed only for Teams data, so with both Teams shortcuts unchecked the
    // account is left alone.
    if (!teamsChatShortcut.isChecked() && !teamsChannelShortcut.isChecked()) {
      return;
    }

    verifying = true;
    waitDialog.showProgress(UiMessages.instance.getMessage("PLEASE_WAIT_MSG"));
    try {
      CloudAccount account = registerAppPermission(cloudAccount);
      // A null result means the new account did not pass validation; both Teams shortcuts are
      // unchecked, and the DESELECTED events this causes are ignored by the Teams change handlers.
      if (account == null) {
        teamsChatShortcut.setChecked(false);
        teamsChannelShortcut.setChecked(false);
      } else {
          // The client id and secret go into workingSet's destination only; they reach the stored
          // set through saveSources.
          Office365ExchangeOnlineSettings office365ExchangeOnlineDestinationWorking = workingSet.getOffice365ExchangeOnlineDestination();
          office365ExchangeOnlineDestinationWorking.setAppClientId(account.getAppClientId());
          office365ExchangeOnlineDestinationWorking.setAppClientSecret(account.getAppClientSecret());
        permissionVerified = true;
      }
    } catch (Throwable ex) {
      DialogUtil.showMessage(uiContext, dialogOwner, JOptionPane.OK_OPTION, "Verify application permission failed " + ex.getMessage(), false);
      teamsChatShortcut.setChecked(false);
      teamsChannelShortcut.setChecked(false);
    } finally {
      // Cleared in finally so a failed attempt can be retried by the next Teams checkbox change,
      // as long as permissionVerified is still false.
      verifying = false;
      waitDialog.hideProgress();
    }
  }

  /**
   * Users come first; failures there are swallowed inside loadUsers, while a failure in groups,
   * sites or public folders propagates and skips the categories after it.
   */
  private void loadSources() {
    loadUsers();
    loadGroups();
    loadSites();
    loadPublicFolders();
  }

  /**
   * Rebuilds userGroupList in place (created on first call), then groups users three ways: the
   * plain user listing, one entry per user-group folder with its members, and a final "Ungrouped"
   * entry. A failed listing keeps userList and userAccountList at their previous values, which may
   * be null.
   */
  private void loadUsers() {
    if(userGroupList == null) {
      userGroupList = new LinkedList<UserGroupEntry>();
    }
    else {
      userGroupList.clear();
    }
    try {
      Office365Listing listing = backupManager.getUserListing(usersPath);
      userList = listing.getUsers();
      userAccountList = listing.getUserAccounts();
      listing.getUserMap().keySet();
    } catch (Throwable e) {
    }

    // Synthetic folder for the users-group root, used only to ask the manager for its child
    // folders.
    Office365Folder usersGroupRoot = new Office365Folder(usersGroupPath, "Users (Group)", "Users (Group)", Constant$Office365DummyFolder.GROUPS, true);
    try {
      // Each child folder becomes one UserGroupEntry; a failure part way keeps the entries already
      // added and skips the rest.
      Iterator<Office365Folder> groupFolderIt = backupManager.getChildFolders(usersGroupRoot);
      try {
        while(groupFolderIt.hasNext()) {
          Office365Folder groupFolder = groupFolderIt.next();
          UserGroupEntry entry = new UserGroupEntry(groupFolder);
          userGroupList.add(entry);
        }
      } finally {
        // Closed in finally, so a closeable iterator is released even when reading it throws.
        if (groupFolderIt instanceof CloseableIterator) {
          ((CloseableIterator) groupFolderIt).close();
        }
      }
    } catch (Throwable e) {

    }
    // get the members of each user group
    List<String> groupedUsers = new LinkedList<String>();
    for(UserGroupEntry entry : userGroupList) {
      String path = entry.getPath();
      entry.getFolder();
      try {
        // Members are fetched per group and converted to Office365User; a failure for one group
        // leaves that entry with the members read so far and moves on to the next group.
        Iterator<User> usersIt = backupManager.getGroupMembers(path);
        try {
          while(usersIt.hasNext()) {
            User user = usersIt.next();
            Office365User office365User = Office365BackupManager.toOffice365User(user);
            entry.addUser(office365User);
            groupedUsers.add(office365User.getName());
          }
        } finally {
          if (usersIt instanceof CloseableIterator) {
            ((CloseableIterator) usersIt).close();
          }
        }
      } catch (Throwable e) {
      }
    }
    // users that are not in any group
    Office365Folder ungrouped = new Office365Folder(groupsPath + "/" + "Ungrouped", "Ungrouped", "Ungrouped", Constant$Office365DummyFolder.USERS, true);
    UserGroupEntry ungroupedEntry = new UserGroupEntry(ungrouped);
    if (userList != null) {
      for (Office365User user : userList) {
        String userName = user.getName();
        if (!groupedUsers.contains(userName)) {
          ungroupedEntry.addUser(user);
        }
      }
    }
    // An empty Ungrouped entry is not added, so when every user belongs to a group the list holds
    // only the real groups.
    if(ungroupedEntry.getUserCount() > 0) {
      userGroupList.add(ungroupedEntry);
    }
  }

  private void loadGroups() {
    // Lists the direct children of the groups root; any failure is rethrown as a RuntimeException
    // by listChildFolders.
    Office365Folder groupFolder = new Office365Folder(groupsPath, "Groups", "Groups", Constant$Office365DummyFolder.GROUPS, true);
    groupList = listChildFolders(groupFolder);
  }

  private void loadSites() {
    // Site collections come from getSiteCollections rather than the generic child-folder listing.
    Office365Folder sitesFolder = new Office365Folder(sitesPath, "Site Collections", "Site Collections", Constant$Office365DummyFolder.SITE_COLLECTIONS, true);
    siteList = listSiteCollectionFolders(sitesFolder);
  }

  private void loadPublicFolders() {
    Office365Folder publicFoldersFolder = new Office365Folder(publicFoldersPath, "Public Folders", "Public Folders", Constant$Office365DummyFolder.PUBLIC_FOLDER, true);
    publicFolderList = listChildFolders(publicFoldersFolder);
  }

  /**
   * Reads the whole iterator into a new list and closes it when it is closeable, even on failure.
   * Any Throwable, including an Error, is rethrown as a RuntimeException with the same message and
   * the original as cause.
   */
  private List<Office365Folder> listChildFolders(Office365Folder rootFolder) {
    List<Office365Folder> folderList = new LinkedList<Office365Folder>();

    try {
      Iterator<Office365Folder> tempFolderIt = backupManager.getChildFolders(rootFolder);
      try {
        while (tempFolderIt.hasNext()) {
          folderList.add(tempFolderIt.next());
        }
      }
      finally {
        if (tempFolderIt instanceof CloseableIterator) {
          ((CloseableIterator) tempFolderIt).close();
        }
      }
      return folderList;
    } catch (Throwable e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Same collect-close-rethrow pattern as listChildFolders, but the iterator comes from the
   * manager's site-collection listing.
   */
  private List<Office365Folder> listSiteCollectionFolders(Office365Folder rootFolder) {
    List<Office365Folder> folderList = new LinkedList<Office365Folder>();

    try {
      Iterator<Office365Folder> tempFolderIt = backupManager.getSiteCollections(rootFolder);
      try {
        while (tempFolderIt.hasNext()) {
          folderList.add(tempFolderIt.next());
        }
      }
      finally {
        if (tempFolderIt instanceof CloseableIterator) {
          ((CloseableIterator) tempFolderIt).close();
        }
      }
      return folderList;
    } catch (Throwable e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * The user lists are always passed, even when null; group, public-folder and site totals are set
   * only for lists that loaded. Reloading from workingSet last lets the summary count the set's
   * selections against the new totals.
   */
  private void updateSelectionSummary() {
    if (selectionSummary == null) {
      return;
    }
    selectionSummary.setUsers(userList, userGroupList, userAccountList);
    if (groupList != null) {
      selectionSummary.setTotalGroupCount(groupList.size());
    }
    if (publicFolderList != null) {
      selectionSummary.setTotalPublicFolderCount(publicFolderList.size());
    }
    if (siteList != null) {
      selectionSummary.setTotalSiteCount(siteList.size());
    }
    selectionSummary.load(workingSet);
  }

  /**
   * Used by the default branch of loadSelections to turn on all three data-type sections.
   */
  private void enableShortcutOptions() {
    groupsToggle.setToggleSelected(true);
    sitesToggle.setToggleSelected(true);
    publicFoldersToggle.setToggleSelected(true);
  }

  /**
   * Starts with all three sections off, so only categories that appear in the stored selected
   * sources are switched back on. For each category, a selected path equal to the root means "all"
   * unless some deselected path lies under that root, and any deeper path means "specific".
   * Example: selected "Office 365/Groups" with deselected "Office 365/Groups/X" gives groups on
   * with the specific radio.
   */
  private void applySelectedSources(BackupSet set) {
    groupsToggle.setToggleSelected(false);
    sitesToggle.setToggleSelected(false);
    publicFoldersToggle.setToggleSelected(false);
    // Restores the unlicensed-user flag before the loop, so the checkbox and summary match the
    // stored set.
    applyUnlicensedUserExcluded(set);
    // a root path with deselected children means a specific selection
    for (SelectedSource selSrc : set.getSelectedSourceKeyList()) {
      String srcPath = selSrc.getPath();
      // Users have no section toggle; a path under the user-group root always counts as a specific
      // user selection.
      if (srcPath.startsWith(usersPath) || srcPath.startsWith(usersGroupPath)) {
        boolean hasDeselected = false;
        // Root comparisons here ignore case, while the prefix tests use exact case.
        if (usersPath.equalsIgnoreCase(selSrc.getPath())) {
          for (DeselectedSource deselSrc : set.getDeselectedSourceKeyList()) {
            String deselPath = deselSrc.getPath();
            if (deselPath.startsWith(usersPath) || deselPath.startsWith(usersGroupPath)) {
              hasDeselected = true;
              break;
            }
          }
          if (hasDeselected) {
            specificUsersRadio.setSelected(true);
          } else {
            allUsersRadio.setSelected(true);
          }
        } else {
          specificUsersRadio.setSelected(true);
        }
      } else if (srcPath.startsWith(groupsPath)) {
        groupsToggle.setToggleSelected(true);
        boolean hasDeselected = false;
        if (groupsPath.equalsIgnoreCase(srcPath)) {
          for (DeselectedSource deselSrc : set.getDeselectedSourceKeyList()) {
            if (deselSrc.getPath().startsWith(groupsPath)) {
              hasDeselected = true;
              break;
            }
          }
          if (hasDeselected) {
            specificGroupsRadio.setSelected(true);
          } else {
            allGroupsRadio.setSelected(true);
          }
        } else {
          specificGroupsRadio.setSelected(true);
        }
      } else if (srcPath.startsWith(sitesPath)) {
        sitesToggle.setToggleSelected(true);
        boolean hasDeselected = false;
        if (sitesPath.equalsIgnoreCase(srcPath)) {
          for (DeselectedSource deselSrc : set.getDeselectedSourceKeyList()) {
            if (deselSrc.getPath().startsWith(sitesPath)) {
              hasDeselected = true;
              break;
            }
          }
          if (hasDeselected) {
            specificSitesRadio.setSelected(true);
          } else {
            allSitesRadio.setSelected(true);
          }
        } else {
          specificSitesRadio.setSelected(true);
        }
      } else if (srcPath.startsWith(publicFoldersPath)) {
        publicFoldersToggle.setToggleSelected(true);
        boolean hasDeselected = false;
        if (publicFoldersPath.equalsIgnoreCase(srcPath)) {
          for (DeselectedSource deselSrc : set.getDeselectedSourceKeyList()) {
            if (deselSrc.getPath().startsWith(publicFoldersPath)) {
              hasDeselected = true;
              break;
            }
          }
          if (hasDeselected) {
            specificPublicFoldersRadio.setSelected(true);
          } else {
            allPublicFoldersRadio.setSelected(true);
          }
        } else {
          specificPublicFoldersRadio.setSelected(true);
        }
      } else if (BackupSet.pathIsIncludeShortcuts(srcPath)) {
        applyIncludeShortcuts(set);
      }
    }
  }

  /**
   * Copies each of the seven stored flags onto its checkbox. When this runs before
   * startPermissionCheck, the Teams handlers ignore the resulting events, so no prompt or
   * permission check starts.
   */
  private void applyIncludeShortcuts(BackupSet set) {
    BackupSet$Office365ShortcutSettings includeShortcuts = set.getIncludeShortcuts();
    outlookShortcut.setChecked(includeShortcuts.isEnabled(BackupSet$Office365ShortcutSettings$ShortcutType.OUTLOOK));
    oneDriveShortcut.setChecked(includeShortcuts.isEnabled(BackupSet$Office365ShortcutSettings$ShortcutType.ONEDRIVE));
    personalSiteShortcut.setChecked(includeShortcuts.isEnabled(BackupSet$Office365ShortcutSettings$ShortcutType.PERSONAL_SITE));
    teamsChatShortcut.setChecked(includeShortcuts.isEnabled(BackupSet$Office365ShortcutSettings$ShortcutType.TEAMS_CHAT));
    groupMailShortcut.setChecked(includeShortcuts.isEnabled(BackupSet$Office365ShortcutSettings$ShortcutType.GROUP_MAIL));
    groupSiteShortcut.setChecked(includeShortcuts.isEnabled(BackupSet$Office365ShortcutSettings$ShortcutType.GROUP_SITE));
    teamsChannelShortcut.setChecked(includeShortcuts.isEnabled(BackupSet$Office365ShortcutSettings$ShortcutType.TEAMS_CHANNEL));
  }

  /**
   * Pushes the stored flag to both the summary and the checkbox; licensedUserOption is updated
   * through the checkbox's item listener.
   */
  private void applyUnlicensedUserExcluded(BackupSet set) {
    boolean unlicensedUserExcluded = set.getOffice365ExchangeOnlineDestination().isUnlicensedUserExcluded();
    selectionSummary.setUnlicensedUserExcluded(unlicensedUserExcluded);
    excludeUnlicensedCheckBox.setSelected(unlicensedUserExcluded);
  }

  @Override
  public String getHelpPage() {
    return "BS_Source_Office365ExOnline.html";
  }

  @Override
  protected void onEnabledChanged(boolean enabled) {
  }

  /**
   * For each category that has a known list, selects "all" when the selected count equals the
   * total. Example: 5 of 5 users selects "Backup all Users"; 4 of 5 changes nothing, so this never
   * switches a category to specific.
   */
  final void syncSelectionRadios() {
    if (selectionSummary.hasUserList() && selectionSummary.getSelectedUserCount() == selectionSummary.getTotalUserCount()) {
      allUsersRadio.setSelected(true);
    }
    if (selectionSummary.hasGroupList() && selectionSummary.getSelectedGroupCount() == selectionSummary.getTotalGroupCount()) {
      allGroupsRadio.setSelected(true);
    }
    if (selectionSummary.hasSiteList() && selectionSummary.getSelectedSiteCount() == selectionSummary.getTotalSiteCount()) {
      allSitesRadio.setSelected(true);
    }
    if (selectionSummary.hasPublicFolderList() && selectionSummary.getSelectedPublicFolderCount() == selectionSummary.getTotalPublicFolderCount()) {
      allPublicFoldersRadio.setSelected(true);
    }

  }

  /**
   * The exclude flag is captured on the calling thread before the worker starts. The panel is
   * rebuilt when it is missing or was built with a different setting; building runs on a new
   * thread under a busy indicator. On failure the error is logged, the panel is closed and cleared
   * and the message shown, and the method returns before opening. Only a successful build records
   * the new setting.
   */
  final void showUsersSelection() {

    final boolean excludeUnlicensed = JBSetOffice365NewBuSrcPanel$LicensedUserOptions.EXCLUDE_UNLICENSED.equals(licensedUserOption);
    if(usersSelectionPanel == null || unlicensedExcluded != excludeUnlicensed) {
      waitDialog.showBusy();
      new Thread() {
        @Override
        public void run() {
          try {
            ensureBackupManager(workingSet);
            usersSelectionPanel = new JBSetOffice365UsersSelectionPanel(uiContext, dialogOwner, workingSet, selectionSummary, backupManager, selectionListener);
            usersSelectionPanel.setUserData(userList, userGroupList, userAccountList);
            usersSelectionPanel.setUnlicensedExcluded(excludeUnlicensed);
            usersSelectionPanel.loadData();
          } catch (Throwable ex) {
            Logger.getLogger(JBSetOffice365NewBuSrcPanel.class.getName()).log(Level.SEVERE, null, ex);
            uiContext.closePanel(usersSelectionPanel);
            usersSelectionPanel = null;
            DialogUtil.showMessage(uiContext, dialogOwner, JOptionPane.OK_OPTION, ex.getMessage(), false);
            return;
          } finally {
            waitDialog.hideProgress();
          }
          // Opened after the finally block has hidden the busy indicator, so the progress display
          // never covers the panel.
          usersSelectionPanel.open(workingSet);
          unlicensedExcluded = excludeUnlicensed;
        }
      }.start();
    }
    else {
      // Reuses the cached panel, passing the current workingSet so edits made since it was built
      // are shown.
      usersSelectionPanel.open(workingSet);
    }
  }

  /**
   * Built once and reused regardless of later changes; it receives the prefetched group list,
   * which is still null when prefetch is off. Failure handling matches showUsersSelection.
   */
  final void showGroupsSelection() {
    if (groupsSelectionPanel == null) {
      waitDialog.showBusy();
      new Thread() {
        @Override
        public void run() {
          try {
            ensureBackupManager(workingSet);
            groupsSelectionPanel = new JBSetOffice365GroupsSelectionPanel(uiContext, dialogOwner, workingSet, selectionSummary, backupManager, selectionListener);
            groupsSelectionPanel.setItems(groupList);
            groupsSelectionPanel.loadData();
          } catch (Throwable ex) {
            Logger.getLogger(JBSetOffice365NewBuSrcPanel.class.getName()).log(Level.SEVERE, null, ex);
            uiContext.closePanel(groupsSelectionPanel);
            groupsSelectionPanel = null;
            DialogUtil.showMessage(uiContext, dialogOwner, JOptionPane.OK_OPTION, ex.getMessage(), false);
            return;
          } finally {
            waitDialog.hideProgress();
          }
          groupsSelectionPanel.open(workingSet);
        }
      }.start();
    } else {
      groupsSelectionPanel.open(workingSet);
    }
  }

  /**
   * Same build-once pattern as the groups panel, fed with the prefetched site collection list.
   */
  final void showSitesSelection() {
    if (sitesSelectionPanel == null) {
      waitDialog.showBusy();
      new Thread() {
        @Override
        public void run() {
          try {
            ensureBackupManager(workingSet);
            sitesSelectionPanel = new JBSetOffice365SitesSelectionPanel(uiContext, dialogOwner, workingSet, selectionSummary, backupManager, selectionListener);
            sitesSelectionPanel.setItems(siteList);
            sitesSelectionPanel.loadData();
          } catch (Throwable ex) {
            Logger.getLogger(JBSetOffice365NewBuSrcPanel.class.getName()).log(Level.SEVERE, null, ex);
            uiContext.closePanel(sitesSelectionPanel);
            sitesSelectionPanel = null;
            DialogUtil.showMessage(uiContext, dialogOwner, JOptionPane.OK_OPTION, ex.getMessage(), false);
            return;
          } finally {
            waitDialog.hideProgress();
          }
          sitesSelectionPanel.open(workingSet);
        }
      }.start();
    } else {
      sitesSelectionPanel.open(workingSet);
    }
  }

  /**
   * Same build-once pattern, fed with the prefetched public folder list.
   */
  final void showPublicFoldersSelection() {
    if (publicFoldersSelectionPanel == null) {
      waitDialog.showBusy();
      new Thread() {
        @Override
        public void run() {
          try {
            ensureBackupManager(workingSet);
            publicFoldersSelectionPanel = new JBSetOffice365PublicFoldersSelectionPanel(uiContext, dialogOwner, workingSet, selectionSummary, backupManager, selectionListener);
            publicFoldersSelectionPanel.setItems(publicFolderList);
            publicFoldersSelectionPanel.loadData();
          } catch (Throwable ex) {
            Logger.getLogger(JBSetOffice365NewBuSrcPanel.class.getName()).log(Level.SEVERE, null, ex);
            uiContext.closePanel(publicFoldersSelectionPanel);
            publicFoldersSelectionPanel = null;
            DialogUtil.showMessage(uiContext, dialogOwner, JOptionPane.OK_OPTION, ex.getMessage(), false);
            return;
          } finally {
            waitDialog.hideProgress();
          }
          publicFoldersSelectionPanel.open(workingSet);
        }
      }.start();
    } else {
      publicFoldersSelectionPanel.open(workingSet);
    }
  }

  /**
   * Shows the panel on SELECTED and hides it on any other state change.
   */
  private void setPanelVisibility(ItemEvent evt, JPanel panel) {
    if (evt.getStateChange() == ItemEvent.SELECTED) {
      panel.setVisible(true);
    } else {
      panel.setVisible(false);
    }
  }

  /**
   * Runs before setPanelVisibility in the groups toggle handler, so isVisible still reports the
   * state before this event. Turning on a hidden section resets it to all groups with Group Mail
   * and Group Site checked and Teams Channel unchecked; reversing the two calls would mean the
   * reset never happens.
   */
  private void onGroupsToggled(ItemEvent evt, JPanel panel) {
    boolean selected = evt.getStateChange() == ItemEvent.SELECTED;
    if (selected && !panel.isVisible()) {
      allGroupsRadio.setSelected(true);
      groupMailShortcut.setChecked(true);
      groupSiteShortcut.setChecked(true);
      teamsChannelShortcut.setChecked(false);
    }
  }

  /**
   * Same ordering rule as onGroupsToggled: reopening a hidden sites or public folders section
   * resets it to its "all" radio, while a section that was already visible keeps its choice.
   */
  final void selectRadioOnShow(ItemEvent evt, JPanel panel, RadioButton radio) {
    boolean selected = evt.getStateChange() == ItemEvent.SELECTED;
    if (selected && !panel.isVisible()) {
      radio.setSelected(true);
    }
  }

  /**
   * Shows or hides the label, selects the radio, and sets the label text from the count. Example:
   * 3 gives the "selected" message with "3", 0 gives the no-selection text, and a negative count
   * leaves the text as it was.
   */
  private void setSelectionState(
                                TextLabel label,
                                RadioButton radio,
                                long count,
                                boolean showLabel) {
    label.setVisible(showLabel);
    radio.setSelected(true);
    if (count > 0) {
      label.setText(ErrorMessages.instance.getMessage("MS365_SELECTED", String.valueOf(count)));
      return;
    }
    if (count == 0) {
      label.setText(ErrorMessages.instance.getMessage("MS365_NO_SELECTION"));
    }
  }

  // Asks the user to confirm; reverts the checkbox if not confirmed
  private void confirmShortcutWithoutOneDrive(ShortcutCheckBox checkBox, String msg) {
    // Callers run this on a new thread. Reverting a box fires its item listener again; the
    // opposite state change is then ignored by the Teams handlers, so no second prompt appears.
    ConfirmDialog confirmDialog = new ConfirmDialog(JBSetOffice365NewBuSrcPanel.this, uiContext);
    confirmDialog.ask(JOptionPane.OK_CANCEL_OPTION, msg, true);
    if (!confirmDialog.isConfirmed()) {
      checkBox.setChecked(!checkBox.isChecked());
    }
  }

  /**
   * Builds the whole component tree with English defaults that refreshTexts later replaces. The
   * anonymous subclasses wire the Select links to the show methods, the Teams-related boxes to the
   * warning and permission handlers, and the section toggles to the reset and visibility logic.
   * contentPanel holds the hint at the top, users in the centre and the data types at the bottom.
   */
  private void createComponents() {
    usersRadioGroup = new ButtonGroup();
    groupsRadioGroup = new ButtonGroup();
    sitesRadioGroup = new ButtonGroup();
    publicFoldersRadioGroup = new ButtonGroup();
    contentPanel = new JPanel();
    sourceHintPanel = new JPanel();
    allSourcesHint = new TextLabel();
    backupSetHint = new TextLabel();
    usersContentPanel = new JPanel();
    usersPromptLabel = new TextLabel();
    usersOptionsPanel = new JPanel();
    usersRadioPanel = new JPanel();
    allUsersRadio = new RadioButton();
    specificUsersPanel = new JPanel();
    specificUsersRadio = new RadioButton();
    usersSelectLink = new LinkLabel() {
      @Override
      protected void onClick(MouseEvent e) {
        showUsersSelection();
      }
    };
    usersSelectionLabel = new TextLabel();
    excludeUnlicensedCheckBox = new LabeledCheckBox();
    dataTypesPanel = new JPanel();
    dataTypesPromptLabel = new TextLabel();
    dataTypesOptionsPanel = new JPanel();
    dataTypesContentPanel = new JPanel();
    shortcutsPanel = new JPanel();
    shortcutIconsPanel = new JPanel();
    shortcutsFlowPanel = new JPanel();
    outlookShortcut = new ShortcutCheckBox();
    // OneDrive gets the base handling first and then the warning check, so unchecking it while a
    // Teams shortcut is on asks for confirmation.
    oneDriveShortcut = new ShortcutCheckBox() {
      @Override
      public void onItemStateChanged(ItemEvent evt) {
        super.onItemStateChanged(evt);
        // warn when OneDrive is unchecked while Teams data is selected
        onTeamsChatUnchecked(this, evt);
      }
    };
    personalSiteShortcut = new ShortcutCheckBox();
    // Checking Teams Chat can prompt about OneDrive and then starts the app permission check.
    teamsChatShortcut = new ShortcutCheckBox() {
      @Override
      public void onItemStateChanged(ItemEvent evt) {
        super.onItemStateChanged(evt);
        onTeamsChatChanged(this, evt);
      }
    };
    groupsShortcutPanel = new JPanel();
    groupsOptionsPanel = new JPanel();
    // The reset runs before the visibility change so it can see whether the section was hidden
    // before this event.
    groupsToggle = new ShortcutGroupToggle() {
      @Override
      public void onToggleStateChanged(ItemEvent evt) {
        onGroupsToggled(evt, groupsChoicePanel);
        setPanelVisibility(evt, groupsChoicePanel);
      }
    };
    groupsChoicePanel = new JPanel();
    groupsRadioPanel = new JPanel();
    allGroupsRadio = new RadioButton();
    specificGroupsPanel = new JPanel();
    specificGroupsRadio = new RadioButton();
    groupsSelectLink = new LinkLabel() {
      @Override
      protected void onClick(MouseEvent e) {
        showGroupsSelection();
      }
    };
    groupsSelectionLabel = new TextLabel();
    groupShortcutsPanel = new JPanel();
    groupShortcutIconsPanel = new JPanel();
    groupMailShortcut = new ShortcutCheckBox();
    groupSiteShortcut = new ShortcutCheckBox() {
      @Override
      public void onItemStateChanged(ItemEvent evt) {
        super.onItemStateChanged(evt);
        // warn when Group Site is unchecked while Teams Channel is selected
        onTeamsChannelUnchecked(this, evt);
      }
    };
    // Checking Teams Channel can prompt about OneDrive or Group Site and then starts the app
    // permission check.
    teamsChannelShortcut = new ShortcutCheckBox() {
      @Override
      public void onItemStateChanged(ItemEvent evt) {
        super.onItemStateChanged(evt);
        onTeamsChannelChanged(this, evt);
      }
    };
    sitesOptionsPanel = new JPanel();
    sitesPanel = new JPanel();
    sitesHeaderPanel = new JPanel();
    // Sites and public folders use selectRadioOnShow before setPanelVisibility for the same
    // ordering reason as the groups toggle.
    sitesToggle = new ShortcutGroupToggle() {
      @Override
      public void onToggleStateChanged(ItemEvent evt) {
        selectRadioOnShow(evt, sitesContentPanel, allSitesRadio);
        setPanelVisibility(evt, sitesContentPanel);
      }
    };
    sitesContentPanel = new JPanel();
    sitesRadioPanel = new JPanel();
    allSitesRadio = new RadioButton();
    specificSitesPanel = new JPanel();
    specificSitesRadio = new RadioButton();
    sitesSelectLink = new LinkLabel() {
      @Override
      protected void onClick(MouseEvent e) {
        showSitesSelection();
      }
    };
    sitesSelectionLabel = new TextLabel();
    publicFoldersOptionPanel = new JPanel();
    publicFoldersHeaderPanel = new JPanel();
    publicFoldersToggle = new ShortcutGroupToggle() {
      @Override
      public void onToggleStateChanged(ItemEvent evt) {
        selectRadioOnShow(evt, publicFoldersContentPanel, allPublicFoldersRadio);
        setPanelVisibility(evt, publicFoldersContentPanel);
      }
    };
    publicFoldersContentPanel = new JPanel();
    publicFoldersRadioPanel = new JPanel();
    allPublicFoldersRadio = new RadioButton();
    specificPublicFoldersPanel = new JPanel();
    specificPublicFoldersRadio = new RadioButton();
    publicFoldersSelectLink = new LinkLabel() {
      @Override
      protected void onClick(MouseEvent e) {
        showPublicFoldersSelection();
      }
    };
    publicFoldersSelectionLabel = new TextLabel();
    setOpaque(false);
    setLayout(new BorderLayout(0, 10));
    contentPanel.setOpaque(false);
    contentPanel.setLayout(new BorderLayout(0, 10));
    sourceHintPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
    sourceHintPanel.setOpaque(false);
    sourceHintPanel.setLayout(new BorderLayout());
    // Hidden until onShown reveals it.
    sourceHintPanel.setVisible(false);
    allSourcesHint.setText("Click on \"Backup Now\" to backup your favorite Microsoft 365 data immediately.");
    allSourcesHint.setName(""); // NOI18N
    sourceHintPanel.add(allSourcesHint, BorderLayout.PAGE_START);
    backupSetHint.setText("You can change the backup set settings after the first backup job. (Click on \"Cancel\" to do this later.)");
    backupSetHint.setName(""); // NOI18N
    sourceHintPanel.add(backupSetHint, BorderLayout.PAGE_END);
    contentPanel.add(sourceHintPanel, BorderLayout.PAGE_START);
    usersContentPanel.setOpaque(false);
    usersContentPanel.setLayout(new BorderLayout());
    usersPromptLabel.setText("Select the user(s) that you want to backup");
    usersPromptLabel.setName(""); // NOI18N
    usersContentPanel.add(usersPromptLabel, BorderLayout.PAGE_START);
    usersPromptLabel.getAccessibleContext().setAccessibleDescription("");
    usersOptionsPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
    usersOptionsPanel.setOpaque(false);
    usersOptionsPanel.setLayout(new BorderLayout());
    usersRadioPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
    usersRadioPanel.setOpaque(false);
    usersRadioPanel.setLayout(new BorderLayout());
    allUsersRadio.setBorder(null);
    usersRadioGroup.add(allUsersRadio);
    // Users start on "all"; the radio group keeps exactly one of the two users radios selected.
    allUsersRadio.setSelected(true);
    allUsersRadio.setText("Backup all Users");
    allUsersRadio.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        onAllUsersSelected(evt);
      }
    });
    allUsersRadio.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        onAllUsersAction(evt);
      }
    });
    usersRadioPanel.add(allUsersRadio, BorderLayout.PAGE_START);
    specificUsersPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
    specificUsersPanel.setOpaque(false);
    specificUsersPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
    specificUsersRadio.setBorder(null);
    usersRadioGroup.add(specificUsersRadio);
    specificUsersRadio.setText("Select specific");
    specificUsersRadio.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        onSpecificUsersSelected(evt);
      }
    });
    specificUsersPanel.add(specificUsersRadio);
    usersSelectLink.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
    // Each Select link stays disabled until its specific radio is chosen; the radio listeners
    // switch it.
    usersSelectLink.setEnabled(false);
    usersSelectLink.setLinkText("Select");
    specificUsersPanel.add(usersSelectLink);
    usersSelectionLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
    usersSelectionLabel.setForeground(new Color(102, 102, 102));
    usersSelectionLabel.setText("No selection");
    specificUsersPanel.add(usersSelectionLabel);
    usersRadioPanel.add(specificUsersPanel, BorderLayout.WEST);
    excludeUnlicensedCheckBox.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
    excludeUnlicensedCheckBox.setText("Auto-exclude any unlicensed user during backup");
    excludeUnlicensedCheckBox.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        onExcludeUnlicensedChanged(evt);
      }
    });
    usersRadioPanel.add(excludeUnlicensedCheckBox, BorderLayout.PAGE_END);
    usersOptionsPanel.add(usersRadioPanel, BorderLayout.NORTH);
    usersContentPanel.add(usersOptionsPanel, BorderLayout.CENTER);
    contentPanel.add(usersContentPanel, BorderLayout.CENTER);
    dataTypesPanel.setBorder(BorderFactory.createEmptyBorder(18, 0, 0, 0));
    dataTypesPanel.setOpaque(false);
    dataTypesPanel.setLayout(new BorderLayout());
    dataTypesPromptLabel.setText("Select the data types that you want to backup");
    dataTypesPanel.add(dataTypesPromptLabel, BorderLayout.NORTH);
    dataTypesOptionsPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
    dataTypesOptionsPanel.setOpaque(false);
    dataTypesOptionsPanel.setLayout(new BorderLayout());
    dataTypesContentPanel.setOpaque(false);
    dataTypesContentPanel.setLayout(new BorderLayout());
    shortcutsPanel.setOpaque(false);
    shortcutsPanel.setLayout(new BorderLayout());
    shortcutIconsPanel.setOpaque(false);
    shortcutIconsPanel.setLayout(new BorderLayout());
    shortcutsFlowPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
    shortcutsFlowPanel.setOpaque(false);
    shortcutsFlowPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    outlookShortcut.setShortcutIcon(new ImageIcon(getClass().getResource("/images/rcmdsrc_Outlook_24.png"))); // NOI18N
    // Default data types: Outlook, OneDrive and Personal Site checked, Teams Chat unchecked, so a
    // new set needs no app permission check until Teams is chosen.
    outlookShortcut.setChecked(true);
    outlookShortcut.setShortcutText("Outlook");
    shortcutsFlowPanel.add(outlookShortcut);
    oneDriveShortcut.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    oneDriveShortcut.setShortcutIcon(new ImageIcon(getClass().getResource("/images/rcmdsrc_OneDrive_24.png"))); // NOI18N
    oneDriveShortcut.setChecked(true);
    oneDriveShortcut.setShortcutText("OneDrive");
    shortcutsFlowPanel.add(oneDriveShortcut);
    personalSiteShortcut.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    personalSiteShortcut.setShortcutIcon(new ImageIcon(getClass().getResource("/images/rcmdsrc_PersonalSite_24.png"))); // NOI18N
    personalSiteShortcut.setChecked(true);
    personalSiteShortcut.setShortcutText("Personal Site");
    shortcutsFlowPanel.add(personalSiteShortcut);
    teamsChatShortcut.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    teamsChatShortcut.setShortcutIcon(new ImageIcon(getClass().getResource("/images/rcmdsrc_TeamsChat_24.png"))); // NOI18N
    teamsChatShortcut.setChecked(false);
    teamsChatShortcut.setShortcutText("Teams Chat");
    shortcutsFlowPanel.add(teamsChatShortcut);
    shortcutIconsPanel.add(shortcutsFlowPanel, BorderLayout.WEST);
    shortcutsPanel.add(shortcutIconsPanel, BorderLayout.PAGE_START);
    groupsShortcutPanel.setOpaque(false);
    groupsShortcutPanel.setLayout(new BorderLayout());
    groupsOptionsPanel.setOpaque(false);
    groupsOptionsPanel.setLayout(new BorderLayout());
    groupsToggle.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
    groupsToggle.setToggleIcon(new ImageIcon(getClass().getResource("/images/rcmdsrc_Group_24.png"))); // NOI18N
    // All three section toggles start on, matching the all-sources defaults.
    groupsToggle.setToggleSelected(true);
    groupsToggle.setToggleText("Groups");
    groupsOptionsPanel.add(groupsToggle, BorderLayout.NORTH);
    groupsChoicePanel.setOpaque(false);
    groupsChoicePanel.setLayout(new BorderLayout());
    groupsRadioPanel.setBorder(BorderFactory.createEmptyBorder(5, 30, 0, 0));
    groupsRadioPanel.setOpaque(false);
    groupsRadioPanel.setLayout(new BorderLayout());
    groupsRadioGroup.add(allGroupsRadio);
    allGroupsRadio.setSelected(true);
    allGroupsRadio.setText("Backup all Teams");
    allGroupsRadio.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        onAllGroupsSelected(evt);
      }
    });
    allGroupsRadio.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        onAllGroupsAction(evt);
      }
    });
    groupsRadioPanel.add(allGroupsRadio, BorderLayout.PAGE_START);
    specificGroupsPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
    specificGroupsPanel.setOpaque(false);
    specificGroupsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    specificGroupsRadio.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
    groupsRadioGroup.add(specificGroupsRadio);
    specificGroupsRadio.setText("Select specific");
    specificGroupsRadio.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        onSpecificGroupsSelected(evt);
      }
    });
    specificGroupsPanel.add(specificGroupsRadio);
    groupsSelectLink.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
    groupsSelectLink.setEnabled(false);
    groupsSelectLink.setLinkText("Select");
    specificGroupsPanel.add(groupsSelectLink);
    groupsSelectionLabel.setForeground(new Color(102, 102, 102));
    groupsSelectionLabel.setText("No selection");
    specificGroupsPanel.add(groupsSelectionLabel);
    groupsRadioPanel.add(specificGroupsPanel, BorderLayout.CENTER);
    groupsChoicePanel.add(groupsRadioPanel, BorderLayout.PAGE_START);
    groupShortcutsPanel.setBorder(BorderFactory.createEmptyBorder(5, 30, 0, 0));
    groupShortcutsPanel.setOpaque(false);
    groupShortcutsPanel.setLayout(new BorderLayout());
    groupShortcutIconsPanel.setOpaque(false);
    groupShortcutIconsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    groupMailShortcut.setShortcutIcon(new ImageIcon(getClass().getResource("/images/rcmdsrc_GroupMail_24.png"))); // NOI18N
    groupMailShortcut.setChecked(true);
    groupMailShortcut.setShortcutText("Group Mail");
    groupShortcutIconsPanel.add(groupMailShortcut);
    groupSiteShortcut.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    groupSiteShortcut.setShortcutIcon(new ImageIcon(getClass().getResource("/images/rcmdsrc_GroupSite_24.png"))); // NOI18N
    groupSiteShortcut.setChecked(true);
    groupSiteShortcut.setShortcutText("Group Site");
    groupShortcutIconsPanel.add(groupSiteShortcut);
    teamsChannelShortcut.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    teamsChannelShortcut.setShortcutIcon(new ImageIcon(getClass().getResource("/images/rcmdsrc_TeamsChannel_24.png"))); // NOI18N
    // Teams Channel starts unchecked for the same reason as Teams Chat.
    teamsChannelShortcut.setChecked(false);
    teamsChannelShortcut.setShortcutText("Teams Channel");
    groupShortcutIconsPanel.add(teamsChannelShortcut);
    groupShortcutsPanel.add(groupShortcutIconsPanel, BorderLayout.CENTER);
    groupsChoicePanel.add(groupShortcutsPanel, BorderLayout.CENTER);
    groupsOptionsPanel.add(groupsChoicePanel, BorderLayout.CENTER);
    groupsShortcutPanel.add(groupsOptionsPanel, BorderLayout.PAGE_START);
    shortcutsPanel.add(groupsShortcutPanel, BorderLayout.CENTER);
    dataTypesContentPanel.add(shortcutsPanel, BorderLayout.PAGE_START);
    sitesOptionsPanel.setOpaque(false);
    sitesOptionsPanel.setLayout(new BorderLayout());
    sitesPanel.setOpaque(false);
    sitesPanel.setLayout(new BorderLayout());
    sitesHeaderPanel.setOpaque(false);
    sitesHeaderPanel.setLayout(new BorderLayout());
    sitesToggle.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
    sitesToggle.setToggleIcon(new ImageIcon(getClass().getResource("/images/rcmdsrc_Site_24.png"))); // NOI18N
    sitesToggle.setToggleSelected(true);
    sitesToggle.setToggleText("SharePoint Sites");
    sitesHeaderPanel.add(sitesToggle, BorderLayout.PAGE_START);
    sitesContentPanel.setOpaque(false);
    sitesContentPanel.setLayout(new BorderLayout());
    sitesRadioPanel.setBorder(BorderFactory.createEmptyBorder(5, 30, 0, 0));
    sitesRadioPanel.setOpaque(false);
    sitesRadioPanel.setLayout(new BorderLayout());
    sitesRadioGroup.add(allSitesRadio);
    allSitesRadio.setSelected(true);
    allSitesRadio.setLabel("Backup all SharePoint sites (non personal/group sites)");
    allSitesRadio.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        onAllSitesSelected(evt);
      }
    });
    allSitesRadio.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        onAllSitesAction(evt);
      }
    });
    sitesRadioPanel.add(allSitesRadio, BorderLayout.PAGE_START);
    specificSitesPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
    specificSitesPanel.setOpaque(false);
    specificSitesPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    specificSitesRadio.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
    sitesRadioGroup.add(specificSitesRadio);
    specificSitesRadio.setText("Select specific");
    specificSitesRadio.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        onSpecificSitesSelected(evt);
      }
    });
    specificSitesPanel.add(specificSitesRadio);
    sitesSelectLink.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
    sitesSelectLink.setEnabled(false);
    sitesSelectLink.setLinkText("Select");
    specificSitesPanel.add(sitesSelectLink);
    sitesSelectionLabel.setForeground(new Color(102, 102, 102));
    sitesSelectionLabel.setText("No selection");
    specificSitesPanel.add(sitesSelectionLabel);
    sitesRadioPanel.add(specificSitesPanel, BorderLayout.CENTER);
    sitesContentPanel.add(sitesRadioPanel, BorderLayout.PAGE_START);
    sitesHeaderPanel.add(sitesContentPanel, BorderLayout.CENTER);
    sitesPanel.add(sitesHeaderPanel, BorderLayout.PAGE_START);
    sitesOptionsPanel.add(sitesPanel, BorderLayout.PAGE_START);
    publicFoldersOptionPanel.setOpaque(false);
    publicFoldersOptionPanel.setLayout(new BorderLayout());
    publicFoldersHeaderPanel.setOpaque(false);
    publicFoldersHeaderPanel.setLayout(new BorderLayout());
    publicFoldersToggle.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
    publicFoldersToggle.setToggleIcon(new ImageIcon(getClass().getResource("/images/rcmdsrc_PublicFolder_24.png"))); // NOI18N
    publicFoldersToggle.setToggleSelected(true);
    publicFoldersToggle.setToggleText("Public Folder");
    publicFoldersHeaderPanel.add(publicFoldersToggle, BorderLayout.PAGE_START);
    publicFoldersContentPanel.setOpaque(false);
    publicFoldersContentPanel.setLayout(new BorderLayout());
    publicFoldersRadioPanel.setBorder(BorderFactory.createEmptyBorder(5, 30, 0, 0));
    publicFoldersRadioPanel.setOpaque(false);
    publicFoldersRadioPanel.setLayout(new BorderLayout());
    publicFoldersRadioGroup.add(allPublicFoldersRadio);
    allPublicFoldersRadio.setSelected(true);
    allPublicFoldersRadio.setText("Backup all Public Folders");
    allPublicFoldersRadio.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        onAllPublicFoldersSelected(evt);
      }
    });
    allPublicFoldersRadio.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        onAllPublicFoldersAction(evt);
      }
    });
    publicFoldersRadioPanel.add(allPublicFoldersRadio, BorderLayout.PAGE_START);
    specificPublicFoldersPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
    specificPublicFoldersPanel.setOpaque(false);
    specificPublicFoldersPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    specificPublicFoldersRadio.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
    publicFoldersRadioGroup.add(specificPublicFoldersRadio);
    specificPublicFoldersRadio.setText("Select specific");
    specificPublicFoldersRadio.addItemListener(new java.awt.event.ItemListener() {
      public void itemStateChanged(java.awt.event.ItemEvent evt) {
        onSpecificPublicFoldersSelected(evt);
      }
    });
    specificPublicFoldersPanel.add(specificPublicFoldersRadio);
    publicFoldersSelectLink.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
    publicFoldersSelectLink.setEnabled(false);
    publicFoldersSelectLink.setLinkText("Select");
    specificPublicFoldersPanel.add(publicFoldersSelectLink);
    publicFoldersSelectionLabel.setForeground(new Color(102, 102, 102));
    publicFoldersSelectionLabel.setText("No selection");
    specificPublicFoldersPanel.add(publicFoldersSelectionLabel);
    publicFoldersRadioPanel.add(specificPublicFoldersPanel, BorderLayout.CENTER);
    publicFoldersContentPanel.add(publicFoldersRadioPanel, BorderLayout.PAGE_START);
    publicFoldersHeaderPanel.add(publicFoldersContentPanel, BorderLayout.CENTER);
    publicFoldersOptionPanel.add(publicFoldersHeaderPanel, BorderLayout.PAGE_START);
    sitesOptionsPanel.add(publicFoldersOptionPanel, BorderLayout.CENTER);
    dataTypesContentPanel.add(sitesOptionsPanel, BorderLayout.CENTER);
    dataTypesOptionsPanel.add(dataTypesContentPanel, BorderLayout.NORTH);
    dataTypesPanel.add(dataTypesOptionsPanel, BorderLayout.CENTER);
    contentPanel.add(dataTypesPanel, BorderLayout.PAGE_END);
    add(contentPanel, BorderLayout.PAGE_START);
  }

  private void onAllGroupsAction(java.awt.event.ActionEvent evt) {
  }

  private void onAllPublicFoldersAction(java.awt.event.ActionEvent evt) {
  }

  private void onAllSitesAction(java.awt.event.ActionEvent evt) {
  }

  /**
   * Choosing specific users enables the Select link and shows the count label only when prefetch
   * is on, since only then are counts known.
   */
  private void onSpecificUsersSelected(java.awt.event.ItemEvent evt) {
    if (evt.getStateChange() == ItemEvent.SELECTED) {
      usersSelectLink.setEnabled(true);
      setSelectionState(usersSelectionLabel, specificUsersRadio, selectionSummary.getSelectedUserCount(), prefetchEnabled);
    }
  }

  /**
   * The "all" radios disable their link and always hide the count label.
   */
  private void onAllUsersSelected(java.awt.event.ItemEvent evt) {
    if (evt.getStateChange() == ItemEvent.SELECTED) {
      usersSelectLink.setEnabled(false);
      setSelectionState(usersSelectionLabel, allUsersRadio, selectionSummary.getSelectedUserCount(), false);
    }
  }

  /**
   * Same pattern as the users radios, applied to groups.
   */
  private void onAllGroupsSelected(java.awt.event.ItemEvent evt) {
    if (evt.getStateChange() == ItemEvent.SELECTED) {
      groupsSelectLink.setEnabled(false);
      setSelectionState(groupsSelectionLabel, allGroupsRadio, selectionSummary.getSelectedGroupCount(), false);
    }
  }

  private void onSpecificGroupsSelected(java.awt.event.ItemEvent evt) {
    if (evt.getStateChange() == ItemEvent.SELECTED) {
      groupsSelectLink.setEnabled(true);
      setSelectionState(groupsSelectionLabel, specificGroupsRadio, selectionSummary.getSelectedGroupCount(), prefetchEnabled);
    }
  }

  /**
   * Same pattern, applied to sites.
   */
  private void onAllSitesSelected(java.awt.event.ItemEvent evt) {
    if (evt.getStateChange() == ItemEvent.SELECTED) {
      sitesSelectLink.setEnabled(false);
      setSelectionState(sitesSelectionLabel, allSitesRadio, selectionSummary.getSelectedSiteCount(), false);
    }
  }

  private void onSpecificSitesSelected(java.awt.event.ItemEvent evt) {
    if (evt.getStateChange() == ItemEvent.SELECTED) {
      sitesSelectLink.setEnabled(true);
      setSelectionState(sitesSelectionLabel, specificSitesRadio, selectionSummary.getSelectedSiteCount(), prefetchEnabled);
    }
  }

  /**
   * Same pattern, applied to public folders.
   */
  private void onAllPublicFoldersSelected(java.awt.event.ItemEvent evt) {
    if (evt.getStateChange() == ItemEvent.SELECTED) {
      publicFoldersSelectLink.setEnabled(false);
      setSelectionState(publicFoldersSelectionLabel, allPublicFoldersRadio, selectionSummary.getSelectedPublicFolderCount(), false);
    }
  }

  final void onSpecificPublicFoldersSelected(java.awt.event.ItemEvent evt) {
    if (evt.getStateChange() == ItemEvent.SELECTED) {
      publicFoldersSelectLink.setEnabled(true);
      setSelectionState(publicFoldersSelectionLabel, specificPublicFoldersRadio, selectionSummary.getSelectedPublicFolderCount(), prefetchEnabled);
    }
  }

  private void onAllUsersAction(java.awt.event.ActionEvent evt) {
  }

  /**
   * Maps the checkbox to the option that showUsersSelection and saveSources read; every state
   * other than SELECTED means include.
   */
  final void onExcludeUnlicensedChanged(java.awt.event.ItemEvent evt) {
    if (evt.getStateChange() == ItemEvent.SELECTED) {
      licensedUserOption = JBSetOffice365NewBuSrcPanel$LicensedUserOptions.EXCLUDE_UNLICENSED;
    } else {
      licensedUserOption = JBSetOffice365NewBuSrcPanel$LicensedUserOptions.INCLUDE_UNLICENSED;
    }
  }

  /**
   * Writes the radio and toggle choices into workingSet. For each category, "all" clears that root
   * and selects it whole, specific keeps the entries the selection panel wrote, and a turned-off
   * section is cleared. Example: groups on with specific chosen leaves the panel's group paths
   * untouched, while groups off removes them all. Users have no toggle; with neither users radio
   * selected they are cleared.
   */
  private void applySourceSelection() {
    if (allUsersRadio.isSelected()) {
      removeSource(usersPath);
      removeSource(usersGroupPath);
      workingSet.doUserSelect(usersPath);
    } else if (!specificUsersRadio.isSelected()) {
      removeSource(usersPath);
      removeSource(usersGroupPath);
    }

    if (groupsToggle.isToggleSelected()) {
      if (allGroupsRadio.isSelected()) {
        removeSource(groupsPath);
        workingSet.doUserSelect(groupsPath);
      }
    } else {
      removeSource(groupsPath);
    }

    if (sitesToggle.isToggleSelected()) {
      if (allSitesRadio.isSelected()) {
        removeSource(sitesPath);
        workingSet.doUserSelect(sitesPath);
      }
    } else {
      removeSource(sitesPath);
    }

     if (publicFoldersToggle.isToggleSelected()) {
      if (allPublicFoldersRadio.isSelected()) {
        removeSource(publicFoldersPath);
        workingSet.doUserSelect(publicFoldersPath);
      }
    } else {
      removeSource(publicFoldersPath);
    }

    applyShortcutSettings();
  }

  /**
   * Updates both the selected and the deselected lists, so a later doUserSelect of the root is not
   * read back as specific by applySelectedSources because of deselections left from an earlier
   * specific choice.
   */
  private void removeSource(String srcPath) {
    workingSet.removeChildSelectedSource(srcPath, false);
    workingSet.removeChildDeselectedSource(srcPath, false);
  }

  /**
   * Builds fresh settings from the checkboxes. The four user-level flags are always written; the
   * three group flags are written only when the groups section is on and otherwise stay as
   * cleared. The built result replaces the set's shortcut settings.
   */
  private void applyShortcutSettings() {
    BackupSet$Office365ShortcutSettings builder = new BackupSet$Office365ShortcutSettings();

    builder.clear();

    builder.setEnabled(BackupSet$Office365ShortcutSettings$ShortcutType.OUTLOOK, outlookShortcut.isChecked());
    builder.setEnabled(BackupSet$Office365ShortcutSettings$ShortcutType.ONEDRIVE, oneDriveShortcut.isChecked());
    builder.setEnabled(BackupSet$Office365ShortcutSettings$ShortcutType.PERSONAL_SITE, personalSiteShortcut.isChecked());
    builder.setEnabled(BackupSet$Office365ShortcutSettings$ShortcutType.TEAMS_CHAT, teamsChatShortcut.isChecked());
    if (groupsToggle.isToggleSelected()) {
      builder.setEnabled(BackupSet$Office365ShortcutSettings$ShortcutType.GROUP_MAIL, groupMailShortcut.isChecked());
      builder.setEnabled(BackupSet$Office365ShortcutSettings$ShortcutType.GROUP_SITE, groupSiteShortcut.isChecked());
      builder.setEnabled(BackupSet$Office365ShortcutSettings$ShortcutType.TEAMS_CHANNEL, teamsChannelShortcut.isChecked());
    }

    workingSet.updateIncludeShortcuts(builder.build());
  }

  /**
   * Checks users, then groups, sites and public folders, showing one warning for the first
   * category whose specific radio is chosen with nothing picked, and returns true so saveSources
   * stops. Users are checked without a toggle; the other three only when their section is on.
   */
  private boolean hasEmptySelectionWarning() {
    if (specificUsersRadio.isSelected() && !selectionSummary.hasSelectedUsers() && !selectionSummary.hasSelectedUserGroups() && selectionSummary.getUserSelectionSize() == 0) {
      getMessageDialog().display(
                          JOptionPane.OK_CANCEL_OPTION,
                          ErrorMessages.instance.getMessage("M365_BACKUP_NO_SELECTION_WARNING", ErrorMessages.instance.getMessage("MS365_SHORTCUT_USERS")),
                          true);
      return true;
    }

    if (groupsToggle.isToggleSelected() && specificGroupsRadio.isSelected() && !selectionSummary.hasSelectedGroups() && selectionSummary.getGroupSelectionSize() == 0) {
      getMessageDialog().display(
                          JOptionPane.OK_CANCEL_OPTION,
                          ErrorMessages.instance.getMessage("M365_BACKUP_NO_SELECTION_WARNING", ErrorMessages.instance.getMessage("MS365_SHORTCUT_GROUPS")),
                          true);
      return true;
    }

    if (sitesToggle.isToggleSelected() && specificSitesRadio.isSelected() && !selectionSummary.hasSiteList() && selectionSummary.getSiteSelectionSize() == 0) {
      getMessageDialog().display(
                          JOptionPane.OK_CANCEL_OPTION,
                          ErrorMessages.instance.getMessage("M365_BACKUP_NO_SELECTION_WARNING",
                              ErrorMessages.instance.getMessage("MS365_SHORTCUT_SHAREPOINT_SITES")),
                          true);
      return true;
    }

    if (publicFoldersToggle.isToggleSelected() && specificPublicFoldersRadio.isSelected() && !selectionSummary.hasPublicFolderList() && selectionSummary.getPublicFolderSelectionSize() == 0) {
      getMessageDialog().display(
                          JOptionPane.OK_CANCEL_OPTION,
                          ErrorMessages.instance.getMessage("M365_BACKUP_NO_SELECTION_WARNING",
                              ErrorMessages.instance.getMessage("MS365_SHORTCUT_PUBLIC_FOLDERS")),
                          true);
      return true;
    }

    return false;
  }

  /**
   * True when every user data type is unchecked and all three sections are off, or when the groups
   * section is on under either radio but none of Group Mail, Group Site and Teams Channel is
   * checked. Example: only the groups toggle on with all three group boxes unchecked gives true.
   */
  private boolean hasNoDataTypeSelected() {
    if (!outlookShortcut.isChecked() && !oneDriveShortcut.isChecked() && !personalSiteShortcut.isChecked() && !teamsChatShortcut.isChecked()
        && !groupsToggle.isToggleSelected() && !sitesToggle.isToggleSelected() && !publicFoldersToggle.isToggleSelected()) {
      return true;
    }

    if (groupsToggle.isToggleSelected() && specificGroupsRadio.isSelected() && !groupMailShortcut.isChecked() && !groupSiteShortcut.isChecked()
        && !teamsChannelShortcut.isChecked()) {
      return true;
    }

    if (groupsToggle.isToggleSelected() && allGroupsRadio.isSelected() && !groupMailShortcut.isChecked() && !groupSiteShortcut.isChecked()
        && !teamsChannelShortcut.isChecked()) {
      return true;
    }

    return false;
  }

  /**
   * Built once with this page as parent, placed over dialogOwner and given a localized OK label.
   */
  private Office365InfoDialog getMessageDialog() {
    if (messageDialog == null) {
      messageDialog = new Office365InfoDialog(this, uiContext);
      messageDialog.setParentComponent(dialogOwner);
      messageDialog.setOkButtonText(UiMessages.instance.getMessage("OK"));
    }

    return messageDialog;
  }

  @Override
  public boolean saveSources() throws Exception {
    if (hasEmptySelectionWarning()) {
      return false;
    }

    if (hasNoDataTypeSelected()) {
      getMessageDialog().display(
                          JOptionPane.CANCEL_OPTION,
                          ErrorMessages.instance.getMessage("M365_BACKUP_NO_DATA_WARNING"),
                          false);
      return false;
    }

    applySourceSelection();

    if (workingSet == null) {
      return false;
    }

    List<SelectedSource> sources = workingSet.getSelectedSourceKeyList();
    if (sources.isEmpty()) {
      throw new Exception(getEmptySourceMessage());
    }

    ensureBackupManager(workingSet);

    // A null option counts as include, matching showUsersSelection.
    boolean excludeUnlicensed = JBSetOffice365NewBuSrcPanel$LicensedUserOptions.EXCLUDE_UNLICENSED.equals(licensedUserOption);
    Office365ExchangeOnlineSettings office365ExchangeOnlineDestination = workingSet.getOffice365ExchangeOnlineDestination();
    office365ExchangeOnlineDestination.setUnlicensedUserExcluded(excludeUnlicensed);

    // Runs only after all validation has passed and every change has been written into workingSet.
    workingSet.copy(originalSet);

    return true;
  }

  /**
   * Resolves the endpoint for the account's tenancy domain and the configured cloud environment,
   * opens a Graph service through an Exchange Online manager, and fetches or creates the app
   * registration. The first password credential's secret text is used if there is one, otherwise
   * the account's existing secret; the app id is used only when that secret is non-empty. Example:
   * an app with no credentials and an account with no secret keeps the account's own id and
   * secret. The copy is then validated, and the result may be null.
   */
  private CloudAccount registerAppPermission(CloudAccount cloudAccount) throws Office365Exception, RestClientException {
    String tenancyDomain = cloudAccount.getTenancyDomain();
    AppConfig appConfig = AppContextHolder.getAppConfig();
    String endpoint = Office365Util.resolveDestination(tenancyDomain, appConfig.getCloudEnvironment(), 0).endpoint;

    String appName = AppRegistration.APP_NAME;
    GraphService bucket = new ExchangeOnlineManager(cloudAccount, appConfig.getProxySettings(), new ThreadLimiter(4),
        new CloudContext(), new FileOperations(), false)
        .getGraphService();

    Application app = AppRegistration.getOrCreateApplication(bucket, cloudAccount, appName, endpoint);
    String clientSecret = !app.getPasswordCredentials().isEmpty() ? ((PasswordCredential) app.getPasswordCredentials().get(0)).getSecretText() : cloudAccount.getAppClientSecret();
    String clientId = clientSecret != null && !"".equals(clientSecret) ? app.getAppId() : cloudAccount.getAppClientId();
    // Every field except the client id and secret is copied from the old account; the organization
    // id is then taken from the Graph service.
    CloudAccount newCloudAccount = new CloudAccount(cloudAccount.getId(), cloudAccount.getUserName(), cloudAccount.getPassword(), cloudAccount.getRegion(), cloudAccount.getEnvironment(), cloudAccount.getAuthMethod(), cloudAccount.getTenantId(), clientId, clientSecret, cloudAccount.getTenancyDomain(), cloudAccount.getCertificatePath(), cloudAccount.getCertificatePassword(), cloudAccount.getAccessToken(), cloudAccount.getRefreshToken(), cloudAccount.getTokenExpiry(), cloudAccount.getLastModified());
    newCloudAccount.setOrganizationId(bucket.getOrganizationId());
    return BackupSetUtil.validateAccount(uiContext, dialogOwner, newCloudAccount, endpoint);
  }

  /**
   * Reacts only after loading and only when the box is checked. On a new thread it asks for
   * confirmation if OneDrive is off, then runs the permission check. If the user declines, the box
   * is unchecked again, and verifyAppPermission then returns early unless Teams Channel is still
   * checked.
   */
  private void onTeamsChatChanged(ShortcutCheckBox checkBox, ItemEvent evt) {
    if(!sourceLoaded) {
      return;
    }
    if(evt.getStateChange() != ItemEvent.SELECTED) {
      return;
    }

    new Thread(() -> {
      if (!oneDriveShortcut.isChecked()) {
        confirmShortcutWithoutOneDrive(checkBox,
            ErrorMessages.instance.getMessage("MS365_TEAMS_WITHOUT_ONEDRIVE_MSG",
                ErrorMessages.instance.getMessage("MS365_TEAMS_CHAT"),
                ErrorMessages.instance.getMessage("ONEDRIVE")));
      }
      if(evt.getStateChange() == ItemEvent.SELECTED) {
        verifyAppPermission();
      }
    }).start();
  }

  /**
   * Like onTeamsChatChanged, but it warns when either OneDrive or Group Site is unchecked, and the
   * message names both.
   */
  private void onTeamsChannelChanged(ShortcutCheckBox checkBox, ItemEvent evt) {
    if(!sourceLoaded) {
      return;
    }
    if(evt.getStateChange() != ItemEvent.SELECTED) {
      return;
    }

    new Thread(() -> {
      if (!oneDriveShortcut.isChecked() || !groupSiteShortcut.isChecked()) {
        confirmShortcutWithoutOneDrive(checkBox,
            ErrorMessages.instance.getMessage("MS365_TEAMS_WITHOUT_ONEDRIVE_MSG",
                ErrorMessages.instance.getMessage("MS365_TEAMS_CHANNEL"),
                ErrorMessages.instance.getMessage("BS_GENERAL_MSG_WITH_SLASH",
                    ErrorMessages.instance.getMessage("ONEDRIVE"),
                    ErrorMessages.instance.getMessage("MS365_GROUP_SITE"))));
      }
      if(evt.getStateChange() == ItemEvent.SELECTED) {
        verifyAppPermission();
      }
    }).start();
  }

  /**
   * Attached to the OneDrive box: when OneDrive is unchecked while a Teams shortcut is on, it asks
   * for confirmation on a new thread and rechecks OneDrive if declined. The message names Teams
   * Channel and Teams Chat together when both are checked, otherwise whichever one is.
   */
  final void onTeamsChatUnchecked(ShortcutCheckBox checkBox, ItemEvent evt) {
    if(!sourceLoaded) {
      return;
    }
    if (evt.getStateChange() != ItemEvent.DESELECTED) {
      return;
    }
    if (!teamsChatShortcut.isChecked() && !teamsChannelShortcut.isChecked()) {
      return;
    }

    final String owner;
    if (teamsChatShortcut.isChecked() && teamsChannelShortcut.isChecked()) {
      owner = ErrorMessages.instance.getMessage("BS_GENERAL_MSG_WITH_SLASH",
          ErrorMessages.instance.getMessage("MS365_TEAMS_CHANNEL"),
          ErrorMessages.instance.getMessage("MS365_TEAMS_CHAT"));
    } else {
      owner = teamsChatShortcut.isChecked() ?
          ErrorMessages.instance.getMessage("MS365_TEAMS_CHAT") :
          ErrorMessages.instance.getMessage("MS365_TEAMS_CHANNEL");
    }
    new Thread(() -> confirmShortcutWithoutOneDrive(checkBox,
        ErrorMessages.instance.getMessage(
            "MS365_TEAMS_WITHOUT_ONEDRIVE_MSG",
            owner,
            ErrorMessages.instance.getMessage("ONEDRIVE"))
    )).start();
  }

  /**
   * Attached to the Group Site box: unchecking it while Teams Channel is checked asks for
   * confirmation, and declining checks Group Site again.
   */
  final void onTeamsChannelUnchecked(ShortcutCheckBox checkBox, ItemEvent evt) {
    if(!sourceLoaded) {
      return;
    }
    if (evt.getStateChange() != ItemEvent.DESELECTED) {
      return;
    }
    if (!teamsChannelShortcut.isChecked()) {
      return;
    }

    new Thread(() -> confirmShortcutWithoutOneDrive(checkBox,
        ErrorMessages.instance.getMessage(
            "MS365_TEAMS_WITHOUT_ONEDRIVE_MSG",
            ErrorMessages.instance.getMessage("MS365_TEAMS_CHANNEL"),
            ErrorMessages.instance.getMessage("BS_GENERAL_MSG_WITH_SLASH",
                ErrorMessages.instance.getMessage("ONEDRIVE"),
                ErrorMessages.instance.getMessage("MS365_GROUP_SITE")))
    )).start();
  }
}
