package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSHyperVMgr;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.ArrayUtil;
import com.alrero.backupcmd.BackupSetContext;
import com.alrero.backupcmd.BackupUtil;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.ConfigObject;
import com.alrero.backupcmd.DebugConfig;
import com.alrero.backupcmd.Key;
import com.alrero.backupcmd.KeyNotFoundException;
import com.alrero.backupcmd.SerializationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.CRC32;

/**
 * Backup set class containing all the information related to a backup set.
 */
public class BackupSet extends Key implements ConfigObject {
    /** Opens the data of a VMware set's file (a VM disk) for its backup, as its backup type reads it. */
    public interface VMwareUtil {
        java.io.InputStream openInputStream(String filepath, String type) throws com.ixdaria.afc.vmware.vddk.VddkException;
    }

    /** The kinds of backup set an edition of the product offers (its modules). */
    public enum Module {
        FILE, CLOUD_FILE, NAS, SYSTEM, MSSQL, MSSQL_VSS, EXCHANGE, MAPI_MAIL, EXCHANGE_MAIL, ORACLE, MYSQL, MARIADB,
        SYSTEM_STATE, VMWARE, NOTES, DOMINO
    }

    public static final Module FILE_MODULE = Module.FILE, CLOUD_FILE_MODULE = Module.CLOUD_FILE, NAS_MODULE = Module.NAS,
        SYSTEM_MODULE = Module.SYSTEM, MSSQL_MODULE = Module.MSSQL, MSSQL_VSS_MODULE = Module.MSSQL_VSS,
        EXCHANGE_MODULE = Module.EXCHANGE, MAPI_MAIL_MODULE = Module.MAPI_MAIL, EXCHANGE_MAIL_MODULE = Module.EXCHANGE_MAIL,
        ORACLE_MODULE = Module.ORACLE, MYSQL_MODULE = Module.MYSQL, MARIADB_MODULE = Module.MARIADB,
        SYSTEM_STATE_MODULE = Module.SYSTEM_STATE, VMWARE_MODULE = Module.VMWARE, NOTES_MODULE = Module.NOTES,
        DOMINO_MODULE = Module.DOMINO;

    private String backupSetId;
    private String name;
    private long transferSize;
    private boolean followLink;
    private String type;
    private String workingDir;
    private int logRetentionDays;
    private String lanDomain;
    private String lanUsername;
    private String lanPassword;
    private boolean shadowCopyEnabled;
    private String logoutType;
    private boolean deleteTempFile;
    private boolean uploadPermission;
    private String compressType;
    private long lastDeltaMerge;
    private boolean isDelete;
    /** When the logs of the set were last sent to the backup server (-1: never); whether the backup server runs the set's jobs. */
    private long lastUploadLogToServerTime = -1L;
    private boolean runOnServer = false;

    private boolean resolvedFromDefault = false;
    private boolean backupEfs = true;
    private static final Random random = new Random();

    // Sub keys
    private AbstractApplicationSettings applicationSettings;
    private ArrayList selectedSources;
    private ArrayList deselectedSources;
    private InFileDeltaSettings inFileDeltaSettings;
    private ScheduleSettings scheduleSettings;
    private FilterSettings filterSettings;
    private RetentionPolicySettings retentionPolicySettings;
    private ArrayList preCommands;
    private ArrayList postCommands;
    private ReminderSettings reminderSettings;
    private AbstractCDPSettings cdpSettings;
    private EncryptionSettings encryptionSettings;
    private DestinationSettings destinationSettings;
    private BandwidthControlSettings bandwidthControlSettings;
    private DeduplicationSettings deduplicationSettings;

    public BackupSet() {
        // Defaults: the id is the current time in milliseconds as a decimal string, the transfer
        // size is 256 * 1024 = 262144, log retention is 60 days, and lastDeltaMerge is -1. The
        // settings objects are the FILE kinds, so they pass the type checks.
        this(Long.toString(System.currentTimeMillis()), "", 256 * 1024, true, "FILE", "", 60, "", "", "", false, "", true, true, "", -1l, false,
             new FileSettings(),
             new ArrayList(),
             new ArrayList(),
             new InFileDeltaSettings(),
             new ScheduleSettings(),
             new FilterSettings(),
             new RetentionPolicySettings(),
             new ArrayList(),
             new ArrayList(),
             new ReminderSettings(),
             new FileCDPSettings(),
             new EncryptionSettings(),
             new DestinationSettings(),
             new BandwidthControlSettings());
    }

    public BackupSet(String backupSetId, String name, long transferSize, boolean followLink, String type, String workingDir, int logRetentionDays, String lanDomain, String lanUsername,
                     String lanPassword, boolean shadowCopyEnabled, String logoutType, boolean deleteTempFile, boolean uploadPermission, String compressType, long lastDeltaMerge, boolean isDelete,
                     AbstractApplicationSettings applicationSettings, ArrayList selectedSources, ArrayList deselectedSources,
                     InFileDeltaSettings inFileDeltaSettings, ScheduleSettings scheduleSettings, FilterSettings filterSettings,
                     RetentionPolicySettings retentionPolicySettings, ArrayList preCommands, ArrayList postCommands, ReminderSettings reminderSettings,
                     AbstractCDPSettings cdpSettings, EncryptionSettings encryptionSettings, DestinationSettings destinationSettings,
                     BandwidthControlSettings bandwidthControlSettings) {
        super("com.ixdaria.obx.cxp.cloud.BackupSet");
        setAllowMultiple(true);
        this.backupSetId = backupSetId;
        this.name = name;
        this.transferSize = transferSize;
        this.followLink = followLink;
        this.type = type;
        this.workingDir = workingDir;
        this.logRetentionDays = logRetentionDays;
        this.lanDomain = lanDomain;
        this.lanUsername = lanUsername;
        this.lanPassword = lanPassword;
        this.shadowCopyEnabled = shadowCopyEnabled;
        this.logoutType = logoutType;
        this.deleteTempFile = deleteTempFile;
        this.uploadPermission = uploadPermission;
        this.compressType = compressType;
        this.lastDeltaMerge = lastDeltaMerge;
        this.isDelete = isDelete;
        // Check if application settings matches type. Throw runtime exception if not.
        if ("FILE".equals(this.type) && !(applicationSettings instanceof FileSettings))
            throw new RuntimeException("Wrong type of application settings for " + this.type + " type backup set.");
        if ("Lotus Domino".equals(this.type) && !(applicationSettings instanceof LotusDominoSettings))
            throw new RuntimeException("Wrong type of application settings for " + this.type + " type backup set.");
        if ("Lotus Notes".equals(this.type) && !(applicationSettings instanceof LotusNotesSettings))
            throw new RuntimeException("Wrong type of application settings for " + this.type + " type backup set.");
        if ("Microsoft Exchange Server".equals(this.type) && !(applicationSettings instanceof MSExchangeSettings))
            throw new RuntimeException("Wrong type of application settings for " + this.type + " type backup set.");
        if ("Microsoft Exchange Mail (MAPI)".equals(this.type) && !(applicationSettings instanceof MSExMailboxSettings))
            throw new RuntimeException("Wrong type of application settings for " + this.type + " type backup set.");
        if ("Microsoft SQL Server".equals(this.type) && !(applicationSettings instanceof MSSQLSettings))
            throw new RuntimeException("Wrong type of application settings for " + this.type + " type backup set.");
        if ("Microsoft Windows Virtualization".equals(this.type) && !(applicationSettings instanceof MSHypervSettings))
            throw new RuntimeException("Wrong type of application settings for " + this.type + " type backup set.");
        if ("Microsoft Windows System Backup".equals(this.type) && !(applicationSettings instanceof MSWindowsSystemSettings))
            throw new RuntimeException("Wrong type of application settings for " + this.type + " type backup set.");
        if ("MySQL".equals(this.type) && !(applicationSettings instanceof MySQLSettings))
            throw new RuntimeException("Wrong type of application settings for " + this.type + " type backup set.");
        if ("Oracle Database Server".equals(this.type) && !(applicationSettings instanceof OracleSettings))
            throw new RuntimeException("Wrong type of application settings for " + this.type + " type backup set.");
        if ("ShadowProtect Bare Metal".equals(this.type) && !(applicationSettings instanceof ShadowProtectSettings))
            throw new RuntimeException("Wrong type of application settings for " + this.type + " type backup set.");
        if ("System State".equals(this.type) && !(applicationSettings instanceof MSWindowsSystemStateSettings))
            throw new RuntimeException("Wrong type of application settings for " + this.type + " type backup set.");
        if ("VMware Virtualization".equals(this.type)
                && !(applicationSettings instanceof VMwareSettings))
            throw new RuntimeException("Wrong type of application settings for " + this.type + " type backup set.");
        this.applicationSettings = applicationSettings;
        this.selectedSources = selectedSources;
        this.deselectedSources = deselectedSources;
        this.inFileDeltaSettings = inFileDeltaSettings;
        this.scheduleSettings = scheduleSettings;
        this.filterSettings = filterSettings;
        this.retentionPolicySettings = retentionPolicySettings;
        // A null list throws NullPointerException. A command whose type is not "pre" here, or
        // "post" on the next line, throws RuntimeException. Either one aborts construction.
        setPreCommandList(preCommands);
        setPostCommandList(postCommands);
        this.reminderSettings = reminderSettings;
        // FILE sets may not carry DatabaseCDPSettings, and other types may not carry
        // FileCDPSettings. postRead picks the CDP sub-key by the same rule.
        if (("FILE".equals(this.type) && cdpSettings instanceof DatabaseCDPSettings) || (!"FILE".equals(this.type) && cdpSettings instanceof FileCDPSettings))
            throw new RuntimeException("Wrong type of CDP settings for " + this.type + " type backup set.");
        this.cdpSettings = cdpSettings;
        this.encryptionSettings = encryptionSettings;
        this.destinationSettings = destinationSettings;
        this.bandwidthControlSettings = bandwidthControlSettings;
    }

    /** The backup set ID (not the key name), as callers of the key interface ask for it. */
    public String getID() {
        return backupSetId;
    }

    public final String getId() {
        return backupSetId;
    }

    public final String getName() {
        return name;
    }

    public final long getTransferSize() {
        return transferSize;
    }

    public final boolean isFollowLink() {
        return followLink;
    }

    public final String getType() {
        return type;
    }

    public final String getWorkingDir() {
        return workingDir;
    }

    public final int getLogRetentionDays() {
        return logRetentionDays;
    }

    public final String getLanDomain() {
        return lanDomain;
    }

    public final String getLanUsername() {
        return lanUsername;
    }

    public final String getLanPassword() {
        return lanPassword;
    }

    public final boolean isShadowCopyEnabled() {
        return shadowCopyEnabled;
    }

    public final String getLogoutType() {
        return logoutType;
    }

    public final boolean isDeleteTempFile() {
        return deleteTempFile;
    }

    public boolean isUploadPermission() {
        return uploadPermission;
    }

    /** Whether the set's backed-up files can be opened straight from a destination (its "open-direct" setting). */
    public boolean isOpenDirectEnabled() {
        return getBooleanValue("open-direct", false);
    }

    /** Whether the set's virtual machines can run straight from their backup at the destination (its "run-direct" setting). */
    public boolean isRunDirectEnabled(AbstractDestination destination) {
        return destination != null && getBooleanValue("run-direct", false);
    }

    public final String getCompressType() {
        return compressType;
    }

    public final AbstractApplicationSettings getApplicationSettings() {
        return applicationSettings;
    }

    /** The set's deduplication settings, null when none were set. */
    public final DeduplicationSettings getDeduplicationSettings() {
        return deduplicationSettings;
    }

    public final void setDeduplicationSettings(DeduplicationSettings settings) {
        this.deduplicationSettings = settings;
    }

    public final void setApplicationSettings(AbstractApplicationSettings settings) {
        this.applicationSettings = settings;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /** The project a set made by the screens belongs to (null for a set read from settings). */
    private transient com.ixdaria.obc.core.ProjectInfo projectInfo;
    /** Whether a verification of the set checks its bucket location and makes its top folder. */
    private transient boolean verifyBucketLocationInLogin = true, ensureTopDirExistenceInLogin = true;

    public BackupSet(com.ixdaria.obc.core.ProjectInfo info) {
        this();
        this.projectInfo = info;
    }

    public com.ixdaria.obc.core.ProjectInfo getProjectInfo() {
        return projectInfo;
    }

    public final void setVerifyBucketLocationInLogin(boolean b) {
        verifyBucketLocationInLogin = b;
    }

    public final boolean isVerifyBucketLocationInLogin() {
        return verifyBucketLocationInLogin;
    }

    public final void setEnsureTopDirExistenceInLogin(boolean b) {
        ensureTopDirExistenceInLogin = b;
    }

    public final boolean isEnsureTopDirExistenceInLogin() {
        return ensureTopDirExistenceInLogin;
    }

    /** Copies this set into the given one (a new copy for null). */
    public final BackupSet copy(BackupSet target) {
        return copyInto(target);
    }

    /** The version of the application backed up, or null. */
    public String getApplicationVersion() {
        return getApplicationSettingsId();
    }

    /** The selected sources themselves (not a copy). */
    @SuppressWarnings("unchecked")
    public ArrayList<String> getSelectedSourceList() {
        return selectedSources;
    }

    public final boolean isNoSrcSelected() {
        return selectedSources == null || selectedSources.isEmpty();
    }

    /** Whether path (an inventory path such as "host/VM") is a selected source, lies under one or holds one. */
    public boolean isRelated(String path) {
        for (String source : getSelectedSourceList()) {
            String s = source.replace('\\', '/');
            if (isUnder(path, s) || isUnder(s, path))
                return true;
        }
        return false;
    }

    private static boolean isUnder(String path, String parent) {
        if (path.equals(parent))
            return true;
        String p = parent.endsWith("/") || parent.endsWith("\\") ? parent : parent + File.separator;
        return path.startsWith(p) || (!parent.endsWith("/") && path.startsWith(parent + "/"));
    }

    /** The path is selected: it or a folder above it is selected, and neither is deselected below that. */
    public boolean isSelected(String path) {
        String sel = null;
        for (Object o : selectedSources)
            if (isUnder(path, (String) o) && (sel == null || ((String) o).length() > sel.length()))
                sel = (String) o;
        if (sel == null)
            return false;
        for (Object o : deselectedSources)
            if (isUnder(path, (String) o) && ((String) o).length() > sel.length())
                return false;
        return true;
    }

    /** Something strictly below the path is selected or deselected, so only part of it is chosen. */
    public boolean isPartial(String path) {
        for (Object o : selectedSources)
            if (!path.equals(o) && isUnder((String) o, path))
                return true;
        for (Object o : deselectedSources)
            if (!path.equals(o) && isUnder((String) o, path) && isSelected(path))
                return true;
        return false;
    }

    /** Selects the whole path: the choices below it are replaced by the given deselected paths (none for null). */
    public final void selectAll(String path, java.util.List<String> deselected) {
        selectedSources.removeIf(o -> isUnder((String) o, path));
        deselectedSources.removeIf(o -> isUnder((String) o, path));
        doUserSelect(path, deselected, true);
    }

    /** The user (de)selects a path, with the given paths below it deselected (none for null). */
    @SuppressWarnings("unchecked")
    public final void doUserSelect(String path, java.util.List<String> deselected, boolean select) {
        if (select) {
            deselectedSources.remove(path);
            if (!isSelected(path))
                selectedSources.add(path);
            if (deselected != null)
                for (String d : deselected)
                    if (!deselectedSources.contains(d))
                        deselectedSources.add(d);
        } else {
            selectedSources.remove(path);
            if (isSelected(path) && !deselectedSources.contains(path))
                deselectedSources.add(path);
        }
    }

    /** The user selects the whole path. */
    public final void doUserSelect(String path) {
        doUserSelect(path, null, true);
    }

    /** The selected sources as keys. */
    public java.util.List<SelectedSource> getSelectedSourceKeyList() {
        java.util.List<SelectedSource> list = new ArrayList<SelectedSource>();
        for (Object o : selectedSources)
            list.add(new SelectedSource((String) o));
        return list;
    }

    /** The deselected sources as keys. */
    public java.util.List<DeselectedSource> getDeselectedSourceKeyList() {
        java.util.List<DeselectedSource> list = new ArrayList<DeselectedSource>();
        for (Object o : deselectedSources)
            list.add(new DeselectedSource((String) o));
        return list;
    }

    /** Drops the selected sources below the path, and the path itself unless childrenOnly. */
    public final void removeChildSelectedSource(String path, boolean childrenOnly) {
        selectedSources.removeIf(o -> isUnder((String) o, path) && !(childrenOnly && path.equals(o)));
    }

    /** Drops the deselected sources below the path, and the path itself unless childrenOnly. */
    public final void removeChildDeselectedSource(String path, boolean childrenOnly) {
        deselectedSources.removeIf(o -> isUnder((String) o, path) && !(childrenOnly && path.equals(o)));
    }

    /** The selected source that holds a Microsoft 365 set's include shortcuts: this prefix, then the value. */
    public static final String INCLUDE_SHORTCUTS_PATH = "Office 365/Include Shortcuts:";

    public static boolean pathIsIncludeShortcuts(String path) {
        return path != null && path.startsWith(INCLUDE_SHORTCUTS_PATH);
    }

    public boolean hasIncludeShortcuts() {
        for (Object o : selectedSources)
            if (pathIsIncludeShortcuts((String) o))
                return true;
        return false;
    }

    /** The include shortcuts the set keeps (none selected when it keeps none). */
    public BackupSet$Office365ShortcutSettings getIncludeShortcuts() {
        for (Object o : selectedSources)
            if (pathIsIncludeShortcuts((String) o))
                return new BackupSet$Office365ShortcutSettings(((String) o).substring(INCLUDE_SHORTCUTS_PATH.length()));
        return new BackupSet$Office365ShortcutSettings();
    }

    /** Keeps the include shortcuts of the value (BackupSet$Office365ShortcutSettings.build) in place of the former ones. */
    @SuppressWarnings("unchecked")
    public void updateIncludeShortcuts(String value) {
        selectedSources.removeIf(o -> pathIsIncludeShortcuts((String) o));
        selectedSources.add(INCLUDE_SHORTCUTS_PATH + (value == null ? "" : value));
    }

    /** The Microsoft 365 account settings of an Office 365 set (null for other sets). */
    public Office365ExchangeOnlineSettings getOffice365ExchangeOnlineDestination() {
        return applicationSettings instanceof Office365ExchangeOnlineSettings ? (Office365ExchangeOnlineSettings) applicationSettings : null;
    }

    /**
     * The account of the Microsoft 365 settings: the user, password, tenant and registered application they keep. The
     * tenant's domain is that of the user's name (user@domain), which also names the tenant while its id is not known.
     */
    public com.ixdaria.afc.cloud.CloudAccount getAccessInfo(Office365ExchangeOnlineSettings settings) throws com.ixdaria.afc.bfs.cloud.CloudException {
        if (settings == null)
            throw new com.ixdaria.afc.bfs.cloud.CloudException("[BackupSet.getAccessInfo] No Microsoft 365 account in " + name);
        String user = settings.getUsername() == null ? "" : settings.getUsername();
        String domain = user.indexOf('@') < 0 ? null : user.substring(user.indexOf('@') + 1);
        String tenant = settings.getTenantId() == null || settings.getTenantId().isEmpty() ? domain : settings.getTenantId();
        return new com.ixdaria.afc.cloud.CloudAccount(backupSetId, user, settings.getPassword(), null, null, null,
            tenant, settings.getAppClientId(), settings.getAppClientSecret(), domain, null, null, null, null, 0L, 0L);
    }

    /**
     * Returns ArrayList of sources, e.g. files or databases, to be included in the backup.
     *
     * @return ArrayList of String
     */
    public final ArrayList getSelectedSources() {
        return selectedSources;
    }

    /**
     * Returns ArrayList of sources, e.g. files or databases, to be excluded from the backup.
     *
     * @return ArrayList of String
     */
    public final ArrayList getDeselectedSources() {
        return deselectedSources;
    }

    public final InFileDeltaSettings getInFileDeltaSettings() {
        return inFileDeltaSettings;
    }

    public final ScheduleSettings getScheduleSettings() {
        return scheduleSettings;
    }

    public final FilterSettings getFilterSettings() {
        return filterSettings;
    }

    public final RetentionPolicySettings getRetentionPolicySettings() {
        return retentionPolicySettings;
    }

    /**
     * Utility method to find the index of a command in a command list.
     *
     * @param list ArrayList of Command
     * @param commandId String
     * @return int -1 if commandId is not found
     */
    private static int indexOfCommand(ArrayList list, String commandId) {
        // A null or empty list and a null id give -1. Only the first match is returned, and every
        // element scanned must be a Command.
        if (list == null || list.isEmpty() || commandId == null)
            return -1;
        for (int i = 0; i < list.size(); i++) {
            Command cmd = (Command)list.get(i);
            if (commandId.equals(cmd.getId()))
                return i;
        }
        return -1;
    }

    /**
     * Utility method to add or replace a command in the command list.
     *
     * @param cmdList ArrayList of Command
     * @param cmd Command
     */
    private static void addOrReplaceCommand(ArrayList cmdList, Command cmd) {
        if (cmdList == null || cmd == null)
            return;
        int i = indexOfCommand(cmdList, cmd.getId());
        if (i != -1) {
            // Removing and inserting at the same index keeps the replaced command's position in
            // the list.
            cmdList.remove(i);
            cmdList.add(i, cmd);
        }
        else
            cmdList.add(cmd);
    }

    /**
     * Returns ArrayList of pre-commands to be issued before backing up data.
     *
     * @return ArrayList of Command
     */
    public final ArrayList getPreCommands() {
        return preCommands;
    }

    /**
     * Assigns a list of pre-commands to be issued before backing up data.
     *
     * @param list ArrayList of Command
     */
    private void setPreCommandList(ArrayList list) {
        // Every element must be a Command of type "pre". One wrong entry rejects the whole list
        // and leaves the field unchanged.
        for (Iterator i = list.iterator(); i.hasNext();) {
            Command cmd = (Command)i.next();
            if ("pre".equals(cmd.getType())) {
                // it is pre-command
            }
            else
                throw new RuntimeException("The input parameter must be pre-command only for method setPreCommandList");
        }
        this.preCommands = list;
    }

    /**
     * Adds or replaces a pre-command in the pre-command list.
     *
     * @param cmd Command
     */
    private void addPreCommand(Command cmd) {
        // Null commands are rejected with RuntimeException rather than ignored. The list is
        // created on first use.
        if (cmd == null || !"pre".equals(cmd.getType()))
            throw new RuntimeException("The input parameter must be pre-command only for method addPreCommand");
        if (preCommands == null)
            preCommands = new ArrayList();
        addOrReplaceCommand(preCommands, cmd);
    }

    /**
     * Returns ArrayList of post-commands to be issued after backing up data.
     */
    public final ArrayList getPostCommands() {
        return postCommands;
    }

    /**
     * Assigns a list of post-commands to be issued after backing up data.
     */
    private void setPostCommandList(ArrayList list) {
        // Every element must be a Command of type "post". One wrong entry rejects the whole list
        // and leaves the field unchanged.
        for (Iterator i = list.iterator(); i.hasNext();) {
            Command cmd = (Command) i.next();
            if ("post".equals(cmd.getType())) {
                // it is post-command
            }
            else
                throw new RuntimeException("The input parameter must be post-command only for method setPostCommandList");
        }
        this.postCommands = list;
    }

    /**
     * Adds or replaces a post-command in the post-command list.
     *
     * @param cmd Command
     */
    private void addPostCommand(Command cmd) {
        // The same rules as addPreCommand apply, with the "post" type.
        if (cmd == null || !"post".equals(cmd.getType()))
            throw new RuntimeException("The input parameter must be post-command only for method addPostCommand");
        if (postCommands == null)
            postCommands = new ArrayList();
        addOrReplaceCommand(postCommands, cmd);
    }

    public final ReminderSettings getReminderSettings() {
        return reminderSettings;
    }

    public final AbstractCDPSettings getCdpSettings() {
        return cdpSettings;
    }

    /** Marks the set as being deleted (kept as "is-delete" with the set). */
    public final void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public final EncryptionSettings getEncryptionSettings() {
        return encryptionSettings;
    }

    /** The destination of the set with the ID, null when the set has none. */
    public AbstractDestination getDestination(String destinationId) {
        return destinationSettings == null || destinationId == null ? null : destinationSettings.findDestination(destinationId.trim());
    }

    /** How the destination of the set with the ID is reached (its key the set's encryption key, through the profile's proxy). */
    public com.ixdaria.afc.cloud.IAccessInfo getAccessInfo(String destinationId) {
        String key = encryptionSettings != null ? encryptionSettings.getKey() : null;
        com.ixdaria.obc.core.profile.UserProfile profile = projectInfo != null ? projectInfo.getProfile() : null;
        return getDestination(destinationId).createAccessInfo(key, profile != null ? profile.getProxySettings() : null);
    }

    /** A destination's own temporary folder below the job's. */
    public final String getRelativeTempFolder(AbstractDestination destination, String tempFolder) {
        return new File(tempFolder, destination.getId()).getPath();
    }

    /** What the index of the set on a destination ("" for all of them) records of its writer: computer, set, destination, product. */
    public java.util.Map<String, String> getBackupSetIndexInfo(com.ixdaria.obc.core.ProjectInfo project, String destinationId) {
        java.util.Map<String, String> info = new java.util.LinkedHashMap<String, String>();
        info.put("host", AppConfig.getComputerName());
        info.put("backupSetId", getID());
        info.put("destinationId", destinationId == null ? "" : destinationId);
        info.put("product", com.ixdaria.obc.core.Edition.PRODUCT_CODE);
        return info;
    }

    /** The computers the set's CDP names (null when it names none). */
    public final String[] getCdpComputerNames() {
        if (cdpSettings == null || cdpSettings.getComputerName() == null || "".equals(cdpSettings.getComputerName().trim()))
            return null;
        return StringUtil.split(cdpSettings.getComputerName(), ",");
    }

    /** The set is backed up from several computers (its schedule names more than one). */
    public boolean isMultipleHostBackupSet() {
        String[] hosts = scheduleSettings == null ? null : getScheduleHostNames();
        return hosts != null && hosts.length > 1;
    }

    /** The index of the set is kept in a sub-index for each mailbox or site (the Office 365 sets). */
    public boolean isSubIndexType() {
        return type != null && type.startsWith("Office 365");
    }

    public boolean isRunOnServer() {
        return runOnServer;
    }

    public long getLastUploadLogToServerTime() {
        return lastUploadLogToServerTime;
    }

    public void setLastUploadLogToServerTime(long time) {
        this.lastUploadLogToServerTime = time;
    }

    public final DestinationSettings getDestinationSettings() {
        return destinationSettings;
    }

    public final BandwidthControlSettings getBandwidthControlSettings() {
        return bandwidthControlSettings;
    }

    /**
     * Prepare the backup set settings for writing.
     */
    protected void preWrite() {
        // Every value and sub-key below is added again from the fields, so the fields alone decide
        // what gets written.
        clear();
        // These key names must match the ones read in postRead. resolvedFromDefault and backupEfs
        // are neither written nor read, so they are carried over only by copyInto.
        updateValue("id", backupSetId);
        updateValue("name", name);
        updateValue("transfer-size", transferSize);
        updateValue("win-follow-link", followLink);
        updateValue("type", type);
        updateValue("working-dir", workingDir);
        updateValue("log-retention-days", logRetentionDays);
        updateValue("lan-domain", lanDomain);
        updateValue("lan-username", lanUsername);
        updateValue("lan-password", lanPassword);
        updateValue("shadow-copy-enabled", shadowCopyEnabled);
        updateValue("log-out-type", logoutType);
        updateValue("delete-temp-file", deleteTempFile);
        updateValue("bset-upload-permission", isUploadPermission());
        updateValue("compress-type", compressType);
        updateValue("last-delta-merge", lastDeltaMerge);
        updateValue("is-delete", isDelete);
        updateValue("last-upload-log-to-server-time", lastUploadLogToServerTime);
        updateValue("run-on-server", runOnServer);
        // Write application settings
        addSubKey(applicationSettings);
        // Write source lists.
        if (selectedSources != null) {
            // Each entry becomes its own sub-key. The lists must hold Strings, or the cast throws
            // ClassCastException.
            for (Iterator i = selectedSources.iterator(); i.hasNext();) {
                addSubKey(new SelectedSource((String)i.next()));
            }
        }
        if (deselectedSources != null) {
            for (Iterator i = deselectedSources.iterator(); i.hasNext();) {
                addSubKey(new DeselectedSource((String)i.next()));
            }
        }
        addSubKey(inFileDeltaSettings);
        addSubKey(scheduleSettings);
        addSubKey(filterSettings);
        addSubKey(retentionPolicySettings);
        // Pre-commands are written before post-commands. loadCommands sorts them back by type, not
        // by position.
        if (preCommands != null) {
            for (Iterator i = preCommands.iterator(); i.hasNext();) {
                addSubKey((Command)i.next());
            }
        }
        if (postCommands != null) {
            for (Iterator i = postCommands.iterator(); i.hasNext();) {
                addSubKey((Command)i.next());
            }
        }
        addSubKey(reminderSettings);
        addSubKey(cdpSettings);
        addSubKey(encryptionSettings);
        addSubKey(destinationSettings);
        addSubKey(bandwidthControlSettings);
        if (deduplicationSettings != null)
            addSubKey(deduplicationSettings);
    }

    /**
     * Read the backup set settings loaded from config file.
     *
     * @throws ConfigException
     *             An error has occurred on data load from config or data
     *             initialization has run into error.
     */
    protected void postRead() throws ConfigException {
        backupSetId = getStringValue("id");
        name = getStringValue("name");
        transferSize = getLongValue("transfer-size");
        followLink = getBooleanValue("win-follow-link");
        type = getStringValue("type");
        workingDir = getStringValue("working-dir");
        logRetentionDays = getIntegerValue("log-retention-days");
        lanDomain = getStringValue("lan-domain");
        lanUsername = getStringValue("lan-username");
        lanPassword = getStringValue("lan-password");
        shadowCopyEnabled = getBooleanValue("shadow-copy-enabled");
        logoutType = getStringValue("log-out-type");
        deleteTempFile = getBooleanValue("delete-temp-file");
        uploadPermission = getBooleanValue("bset-upload-permission");
        compressType = getStringValue("compress-type");
        isDelete = getBooleanValue("is-delete");
        lastUploadLogToServerTime = getLongValue("last-upload-log-to-server-time", -1L);
        runOnServer = getBooleanValue("run-on-server", false);
        // Application settings
        // Construct an Application Settings object if it doesn't exist.
        String appSettingsKeyName = null;
        if ("FILE".equals(type))
            appSettingsKeyName = "com.ixdaria.obx.cxp.cloud.FileSettings";
        else if ("Lotus Domino".equals(type))
            appSettingsKeyName = "com.ixdaria.obx.cxp.cloud.LotusDominoSettings";
        else if ("Lotus Notes".equals(type))
            appSettingsKeyName = "com.ixdaria.obx.cxp.cloud.LotusNotesSettings";
        else if ("Oracle Database Server".equals(type))
            appSettingsKeyName = "com.ixdaria.obx.cxp.cloud.OracleSettings";
        else if ("Microsoft Exchange Server".equals(type))
            appSettingsKeyName = "com.ixdaria.obx.cxp.cloud.MSExchangeSettings";
        else if ("Microsoft Exchange Mail (MAPI)".equals(type))
            appSettingsKeyName = "com.ixdaria.obx.cxp.cloud.MSExMailboxSettings";
        else if ("Microsoft SQL Server".equals(type))
            appSettingsKeyName = "com.ixdaria.obx.cxp.cloud.MSSQLSettings";
        else if ("Microsoft Windows Virtualization".equals(type))
            appSettingsKeyName = "com.ixdaria.obx.cxp.cloud.MSHypervSettings";
        else if ("Microsoft Windows System Backup".equals(type))
            appSettingsKeyName = "com.ixdaria.obx.cxp.cloud.MSWindowsSystemSettings";
        else if ("MySQL".equals(type))
            appSettingsKeyName = "com.ixdaria.obx.cxp.cloud.MySQLSettings";
        else if ("ShadowProtect Bare Metal".equals(type))
            appSettingsKeyName = "com.ixdaria.obx.cxp.cloud.ShadowProtectSettings";
        else if ("System State".equals(type))
            appSettingsKeyName = "com.ixdaria.obx.cxp.cloud.MSWindowsSystemStateSettings";
        else if ("VMware Virtualization".equals(type))
            appSettingsKeyName = "com.ixdaria.obx.cxp.cloud.VMwareSettings";
        else if ("Office 365 Exchange Online".equals(type))
            appSettingsKeyName = "com.ixdaria.obx.cxp.cloud.Office365ExchangeOnlineSettings";
        else {
            // A type that is unknown or null stops the read here, before any sub-key is loaded.
            // The constructor accepts such types with any settings object, but they cannot be read
            // back.
            throw new RuntimeException("[postReadApplicationSettings] Unclassified backup set type: " + type);
        }
        // Get the application settings.
        Key mySubKey = null;
        try {
            // Any failure, not only a missing key, is treated as having no settings object, and a
            // default one for the type is built.
            mySubKey = getSubKey(appSettingsKeyName);
        }
        catch (Throwable e) {
            // Do nothing. Simply assume there isn't a corresponding Application Settings object.
        }
        if (mySubKey == null) {
            if ("FILE".equals(type))
                applicationSettings = new FileSettings();
            else if ("Lotus Domino".equals(type))
                applicationSettings = new LotusDominoSettings();
            else if ("Lotus Notes".equals(type))
                applicationSettings = new LotusNotesSettings();
            else if ("Oracle Database Server".equals(type))
                applicationSettings = new OracleSettings();
            else if ("Microsoft Exchange Server".equals(type))
                applicationSettings = new MSExchangeSettings();
            else if ("Microsoft Exchange Mail (MAPI)".equals(type))
                applicationSettings = new MSExMailboxSettings();
            else if ("Microsoft SQL Server".equals(type))
                applicationSettings = new MSSQLSettings();
            else if ("Microsoft Windows Virtualization".equals(type))
                applicationSettings = new MSHypervSettings();
            else if ("Microsoft Windows System Backup".equals(type))
                applicationSettings = new MSWindowsSystemSettings();
            else if ("MySQL".equals(type))
                applicationSettings = new MySQLSettings();
            else if ("ShadowProtect Bare Metal".equals(type))
                applicationSettings = new ShadowProtectSettings();
            else if ("System State".equals(type))
                applicationSettings = new MSWindowsSystemStateSettings();
            else if ("VMware Virtualization".equals(type))
                applicationSettings = new VMwareSettings();
            else if ("Office 365 Exchange Online".equals(type))
                applicationSettings = new Office365ExchangeOnlineSettings();
        }
        else
            applicationSettings = ((AbstractApplicationSettings)mySubKey).copy();
        // Rebuilds the source lists from the SelectedSource and DeselectedSource sub-keys, so this
        // must run after the keys are loaded. Entries keep the order given by getSubKeys.
        loadSources();
        // In File Delta Settings
        // Construct a new instance if no InFileDeltaSettings object is found.
        mySubKey = null;
        try {
            mySubKey = getSubKey("com.ixdaria.obx.cxp.cloud.InFileDeltaSettings");
        }
        catch (KeyNotFoundException e) {
            // Ignore error. It just means there is no InFileDeltaSettings object.
        }
        if (mySubKey != null && mySubKey instanceof InFileDeltaSettings)
            inFileDeltaSettings = ((InFileDeltaSettings)mySubKey).newDefault();
        else {
            inFileDeltaSettings = new InFileDeltaSettings();
        }
        // Schedule Settings
        mySubKey = null;
        try {
            mySubKey = getSubKey("com.ixdaria.obx.cxp.cloud.ScheduleSettings");
        }
        catch (KeyNotFoundException e) {
            // Ignore error. It just means there is no ScheduleSettings object.
        }
        if (mySubKey instanceof ScheduleSettings)
            scheduleSettings = ((ScheduleSettings)mySubKey).copy();
        else {
            scheduleSettings = new ScheduleSettings();
        }
        // Filter Settings
        mySubKey = null;
        try {
            mySubKey = getSubKey("com.ixdaria.obx.cxp.cloud.FilterSettings");
        }
        catch (KeyNotFoundException e) {
            // Ignore error. It just means there is no FilterSettings object.
        }
        if (mySubKey instanceof FilterSettings)
            filterSettings = ((FilterSettings)mySubKey).copy();
        else {
            filterSettings = new FilterSettings();
        }
        // Retention Policy Settings
        mySubKey = null;
        try {
            mySubKey = getSubKey("com.ixdaria.obx.cxp.cloud.RetentionPolicySettings");
        }
        catch (KeyNotFoundException e) {
            // Ignore error. It just means there is no RetentionPolicySettings object.
        }
        if (mySubKey instanceof RetentionPolicySettings)
            retentionPolicySettings = ((RetentionPolicySettings)mySubKey).copy();
        else {
            retentionPolicySettings = new RetentionPolicySettings();
        }
        // Commands go through addPreCommand and addPostCommand. A later command with an id already
        // seen replaces the earlier one in its place, and commands of any other type are skipped.
        loadCommands();
        // Reminder Settings
        mySubKey = null;
        try {
            mySubKey = getSubKey("com.ixdaria.obx.cxp.cloud.ReminderSettings");
        }
        catch (KeyNotFoundException e) {
            // Ignore error. It just means there is no ReminderSettings object.
        }
        if (mySubKey instanceof ReminderSettings)
            reminderSettings = ((ReminderSettings)mySubKey).copy();
        else {
            reminderSettings = new ReminderSettings();
        }
        // CDP Settings
        mySubKey = null;
        try {
            // The key name follows the same FILE-or-other split that the constructor enforces for
            // CDP settings.
            mySubKey = getSubKey("FILE".equals(type) ? "com.ixdaria.obx.cxp.cloud.FileCDPSettings" : "com.ixdaria.obx.cxp.cloud.DatabaseCDPSettings");
        }
        catch (Throwable t) {
            // Ignore errors. It just means there is no CDP settings object.
        }
        if (mySubKey != null)
            cdpSettings = ((AbstractCDPSettings)mySubKey).copy();
        else {
            cdpSettings = "FILE".equals(type) ? new FileCDPSettings() : new DatabaseCDPSettings();
        }
        // Encryption Settings
        mySubKey = null;
        try {
            mySubKey = getSubKey("com.ixdaria.obx.cxp.cloud.EncryptionSettings");
        }
        catch (KeyNotFoundException e) {
            // Ignore error. It just means there is no EncryptionSettings object.
        }
        if (mySubKey instanceof EncryptionSettings)
            encryptionSettings = ((EncryptionSettings)mySubKey).newDefault();
        else
            encryptionSettings = new EncryptionSettings();

        // Destination Settings
        mySubKey = null;
        try {
            mySubKey = getSubKey("com.ixdaria.obx.cxp.cloud.DestinationSettings");
        }
        catch (KeyNotFoundException e) {
            // Ignore error. It just means there is no DestinationSettings object.
        }
        if (mySubKey instanceof DestinationSettings)
            destinationSettings = ((DestinationSettings)mySubKey).copy();
        else {
            destinationSettings = new DestinationSettings();
        }

        // Bandwidth Control Settings
        mySubKey = null;
        try {
            mySubKey = getSubKey("com.ixdaria.obx.cxp.cloud.BandwidthControlSettings");
        }
        catch (KeyNotFoundException e) {
            // Ignore error. It just means there is no BandwidthControlSettings object.
        }
        if (mySubKey instanceof BandwidthControlSettings)
            bandwidthControlSettings = ((BandwidthControlSettings)mySubKey).copy();
        else {
            bandwidthControlSettings = new BandwidthControlSettings();
        }

        // Deduplication Settings (none until a screen sets them)
        mySubKey = null;
        try {
            mySubKey = getSubKey("com.ixdaria.obx.cxp.cloud.DeduplicationSettings");
        }
        catch (KeyNotFoundException e) {
        }
        deduplicationSettings = mySubKey instanceof DeduplicationSettings ? ((DeduplicationSettings)mySubKey).copy() : null;
    }

    /**
     * Load the backup source information, i.e. selected sources and deselected sources.
     */
    private void loadSources() {
        // Existing lists are cleared in place rather than replaced, so lists already handed out by
        // getSelectedSources and getDeselectedSources see the reloaded entries.
        if (selectedSources != null)
            selectedSources.clear();
        else
            this.selectedSources = new ArrayList();
        if (deselectedSources != null)
            deselectedSources.clear();
        else
            this.deselectedSources = new ArrayList();
        Collection myKeys = this.getSubKeys();
        if (myKeys != null && myKeys.size() > 0) {
            for (Iterator i = myKeys.iterator(); i.hasNext();) {
                Key mySubKey = (Key)i.next();
                if (mySubKey instanceof SelectedSource)
                    selectedSources.add(((SelectedSource)mySubKey).getSource());
                else if (mySubKey instanceof DeselectedSource)
                    deselectedSources.add(((DeselectedSource)mySubKey).getSource());
            }
        }
    }

    /**
     * Load the backup commands, i.e. pre-commands and post-commands.
     */
    private void loadCommands() {
        // The command lists are also cleared in place, so earlier references from getPreCommands
        // and getPostCommands stay current.
        if (preCommands != null)
            preCommands.clear();
        else
            preCommands = new ArrayList();
        if (postCommands != null)
            postCommands.clear();
        else
            postCommands = new ArrayList();
        Collection myKeys = this.getSubKeys();
        if (myKeys != null && myKeys.size() > 0) {
            for (Iterator i = myKeys.iterator(); i.hasNext();) {
                Key mySubKey = (Key) i.next();
                if (mySubKey instanceof Command) {
                    // Copies are stored so that the command lists do not share objects with the
                    // loaded sub-keys.
                    Command cmd = (Command) mySubKey;
                    if ("pre".equals(cmd.getType()))
                        addPreCommand(cmd.copy());
                    else if ("post".equals(cmd.getType()))
                        addPostCommand(cmd.copy());
                }
            }
        }
    }

    /**
     * Indicates whether some other object is equal to this one.
     *
     * @param bSet with which to compare.
     *
     * @return true if the specified object is equivalent to this one false otherwise.
     *
     */
    public boolean equals(Object bSet) {
        // Every field and sub-setting is compared except resolvedFromDefault and backupEfs. The
        // sub-settings on this side must be non-null, or their equals calls throw
        // NullPointerException.
        if (bSet == null || !(bSet instanceof BackupSet))
            return false;

        BackupSet theirBSet = (BackupSet) bSet;

        // Compare Id
        if (!StringUtil.isEqual(backupSetId, theirBSet.backupSetId))
            return false;
        // Compare Name
        if (!StringUtil.isEqual(name, theirBSet.name))
            return false;
        // Compare Transfer Size
        if (transferSize != theirBSet.transferSize)
            return false;
        // Compare Follow Link
        if (followLink != theirBSet.followLink)
            return false;
        // Compare Type
        if (!StringUtil.isEqual(type, theirBSet.type))
            return false;
        // Compare Working Directory
        if (!StringUtil.isEqual(workingDir, theirBSet.workingDir))
            return false;
        // Compare Log Retention Days
        if (logRetentionDays != theirBSet.logRetentionDays)
            return false;
        // Compare LAN Domain
        if (!StringUtil.isEqual(lanDomain, theirBSet.lanDomain))
            return false;
        // Compare LAN Username
        if (!StringUtil.isEqual(lanUsername, theirBSet.lanUsername))
            return false;
        // Compare LAN Password
        if (!StringUtil.isEqual(lanPassword, theirBSet.lanPassword))
            return false;
        // Compare Shadow Copy Enabled
        if (shadowCopyEnabled != theirBSet.shadowCopyEnabled)
            return false;
        // Compare Logout Type
        if (!StringUtil.isEqual(logoutType, theirBSet.logoutType))
            return false;
        // Compare Delete Temp File
        if (deleteTempFile != theirBSet.deleteTempFile)
            return false;
        // Compare Upload Permission
        if (uploadPermission != theirBSet.uploadPermission)
            return false;
        // Compare Compression Type
        if (!StringUtil.isEqual(compressType, theirBSet.compressType))
            return false;
        // Compare Last Delta Merge
        if (lastDeltaMerge != theirBSet.lastDeltaMerge)
            return false;
        // Compare Is Delete
        if (isDelete != theirBSet.isDelete)
            return false;
        // Compare Application Settings
        if (!applicationSettings.equals(theirBSet.applicationSettings))
            return false;
        // Compare Selected Source List
        if (!BackupUtil.equalLists(selectedSources, theirBSet.selectedSources))
            return false;
        // Compare Deselected Source List
        if (!BackupUtil.equalLists(deselectedSources, theirBSet.deselectedSources))
            return false;
        // Compare In File Delta Settings
        if (!inFileDeltaSettings.equals(theirBSet.inFileDeltaSettings))
            return false;
        // Compare Schedule Settings
        if (!scheduleSettings.equals(theirBSet.scheduleSettings))
            return false;
        // Compare Filter Settings
        if (!filterSettings.equals(theirBSet.filterSettings))
            return false;
        // Compare Retention Policy Settings
        if (!retentionPolicySettings.equals(theirBSet.retentionPolicySettings))
            return false;
        // Compare Pre Command List
        if (!BackupUtil.equalLists(preCommands, theirBSet.preCommands))
            return false;
        // Compare Post Command List
        if (!BackupUtil.equalLists(postCommands, theirBSet.postCommands))
            return false;
        // Compare Reminder Settings
        if (!reminderSettings.equals(theirBSet.reminderSettings))
            return false;
        // Compare CDP Settings
        if (!cdpSettings.equals(theirBSet.cdpSettings))
            return false;
        // Compare Encryption Settings
        if (!encryptionSettings.equals(theirBSet.encryptionSettings))
            return false;
        // Compare Destination Settings
        if (!destinationSettings.equals(theirBSet.destinationSettings))
            return false;
        // Compare Bandwidth Control Settings
        if (!bandwidthControlSettings.equals(theirBSet.bandwidthControlSettings))
            return false;
        return true;
    }

    public String toString() {
        return
            "Backup Set: " +
            "ID = " +
            backupSetId +
            ", " +
            "Name = " +
            name +
            ", " +
            "Transfer Size = " +
            transferSize +
            ", " +
            "Follow Link = " +
            followLink +
            ", " +
            "Type = " +
            type +
            ", " +
            "Working Dir = " +
            workingDir +
            ", " +
            "Log Retention Days = " +
            logRetentionDays +
            ", " +
            "Lan Domain = " +
            lanDomain +
            ", " +
            "Lan Username = " +
            lanUsername +
            ", " +
            "Lan Password = " +
            lanPassword +
            ", " +
            "Shadow Copy Enabled = " +
            shadowCopyEnabled +
            ", " +
            "Logout Type = " +
            logoutType +
            ", " +
            "Delete Temp File = " +
            deleteTempFile +
            ", " +
            "Upload Permission = " +
            uploadPermission +
            ", " +
            "Compression Type = " +
            compressType +
            ", " +
            "Last Delta Merge = " +
            lastDeltaMerge +
            ", " +
            "Delete = " +
            isDelete +
            ", " +
            "Resolved From Default Bset = " +
            resolvedFromDefault +
            ", " +
            "Backup EFS = " +
            backupEfs +
            ", " +
            "Application Settings = [" +
            toString(applicationSettings) +
            "], " +
            "Selected Source List = [" +
            BackupUtil.listToString(selectedSources) +
            "], " +
            "Deselected Source List = [" +
            BackupUtil.listToString(deselectedSources) +
            "], " +
            "In File Delta Settings = [" +
            toString(inFileDeltaSettings) +
            "], " +
            "Schedule Settings = [" +
            toString(scheduleSettings) +
            "], " +
            "Filter Settings = [" +
            toString(filterSettings) +
            "], " +
            "Retention Policy Settings = [" +
            toString(retentionPolicySettings) +
            "], " +
            "Pre Command List = [" +
            BackupUtil.listToString(preCommands) +
            "], " +
            "Post Command List = [" +
            BackupUtil.listToString(postCommands) +
            "], " +
            "Reminder Settings = [" +
            toString(reminderSettings) +
            "], " +
            "Cdp Settings = [" +
            toString(cdpSettings) +
            "], " +
            "Encryption Settings = [" +
            toString(encryptionSettings) +
            "], " +
            "Destination Settings = [" +
            toString(destinationSettings) +
            "], " +
            "Bandwidth Control Settings = [" +
            toString(bandwidthControlSettings) +
            "]";
    }

    /**
     * Returns a copy of this BackupSet object.
     *
     * @return BackupSet
     */
    public BackupSet copy() {
        BackupSet target = new BackupSet();
        return this.copyInto(target);
    }

    /**
     * Copies this backup set into the given one, reusing its sub-key objects where possible.
     * A new copy is returned if the target is null.
     */
    public final BackupSet copyInto(BackupSet target) {
        // A null target yields a new copy, so the result is never null.
        if (target == null)
            return this.copy();

        // Copy backup set properties.
        target.setAllowMultiple(this.isAllowMultiple());
        target.backupSetId = this.backupSetId;
        target.name = this.name;
        target.transferSize = this.transferSize;
        target.followLink = this.followLink;
        target.type = this.type;
        target.workingDir = this.workingDir;
        target.logRetentionDays = this.logRetentionDays;
        target.lanDomain = this.lanDomain;
        target.lanUsername = this.lanUsername;
        target.lanPassword = this.lanPassword;
        target.shadowCopyEnabled = this.shadowCopyEnabled;
        target.logoutType = this.logoutType;
        target.deleteTempFile = this.deleteTempFile;
        target.uploadPermission = this.uploadPermission;
        target.compressType = this.compressType;
        target.lastDeltaMerge = this.lastDeltaMerge;
        target.lastUploadLogToServerTime = this.lastUploadLogToServerTime;
        target.runOnServer = this.runOnServer;
        target.isDelete = this.isDelete;
        target.resolvedFromDefault = this.resolvedFromDefault;
        target.backupEfs = this.backupEfs;
        // Copy application settings.
        AbstractApplicationSettings targetAppSettings = target.applicationSettings;
        if (applicationSettings == null)
            target.applicationSettings = null;
        else if (targetAppSettings == null)
            target.applicationSettings = applicationSettings.copy();
        else {
            Class settingsClass = this.applicationSettings.getClass();
            // The target's settings object is reused only when it is an instance of this object's
            // settings class, which a subclass also satisfies. Otherwise a fresh copy replaces it.
            // Reuse keeps outside references to the target's settings current.
            if (!settingsClass.isInstance(targetAppSettings))
                target.applicationSettings = applicationSettings.copy();
            else {
                applicationSettings.copyTo(targetAppSettings);
                target.applicationSettings = targetAppSettings;
            }
        }
        // Copy source lists.
        target.selectedSources = copyList(selectedSources, target.selectedSources);
        target.deselectedSources = copyList(deselectedSources, target.deselectedSources);
        // Copy other sub-keys.
        target.inFileDeltaSettings =
            inFileDeltaSettings != null ? inFileDeltaSettings.copyTo(target.inFileDeltaSettings) : null;
        target.scheduleSettings =
            scheduleSettings != null ? scheduleSettings.copyInto(target.scheduleSettings) : null;
        target.filterSettings =
            filterSettings != null ? filterSettings.copyTo(target.filterSettings) : null;
        target.retentionPolicySettings =
            retentionPolicySettings != null ? retentionPolicySettings.copyInto(target.retentionPolicySettings) : null;
        // Copy command lists.
        target.preCommands = copyCommandList(preCommands, target.preCommands);
        target.postCommands = copyCommandList(postCommands, target.postCommands);
        target.reminderSettings =
            reminderSettings != null ? reminderSettings.copyInto(target.reminderSettings) : null;
        AbstractCDPSettings targetCdpSettings = target.cdpSettings;
        if (cdpSettings == null)
            target.cdpSettings = null;
        else if (targetCdpSettings == null)
            target.cdpSettings = cdpSettings.copy();
        else {
            Class settingsClass = this.cdpSettings.getClass();
            // CDP settings follow the same reuse rule as the application settings above.
            if (!settingsClass.isInstance(targetCdpSettings))
                target.cdpSettings = cdpSettings.copy();
            else {
                cdpSettings.copyTo(targetCdpSettings);
                target.cdpSettings = targetCdpSettings;
            }
        }
        target.encryptionSettings =
            encryptionSettings != null ? encryptionSettings.copyTo(target.encryptionSettings) : null;
        target.destinationSettings =
            destinationSettings != null ? destinationSettings.copyTo(target.destinationSettings) : null;
        target.bandwidthControlSettings =
            bandwidthControlSettings != null ? bandwidthControlSettings.copyTo(target.bandwidthControlSettings) : null;
        target.deduplicationSettings = deduplicationSettings != null ? deduplicationSettings.copy() : null;
        return target;
    }

    /**
     * Utility method to copy ArrayList source list.
     *
     * @param sourceList ArrayList of Objects
     *
     * @param targetList list to copy into; a new list is created if it is null
     *
     * @return ArrayList result of copying sourceList into targetList, or null if sourceList is null
     */
    private static ArrayList copyList(ArrayList sourceList, ArrayList targetList) {
        if (sourceList == null)
            return null;
        if (targetList == null)
            targetList = new ArrayList(sourceList.size());
        else
            targetList.clear();
        // Only references are added. Elements are not duplicated, and an existing target list is
        // reused after being emptied.
        targetList.addAll(sourceList);
        return targetList;
    }

    /**
     * Utility method to copy ArrayList command list. Commands already in the target list with
     * a matching id are reused.
     *
     * @param sourceList ArrayList of Command
     *
     * @param targetList list to copy into; a new list is created if it is null
     *
     * @return ArrayList result of copying sourceList into targetList, or null if sourceList is null
     */
    private static ArrayList copyCommandList(ArrayList sourceList, ArrayList targetList) {
        if (sourceList == null)
            return null;
        if (targetList == null)
            targetList = new ArrayList(sourceList.size());
        // Results are collected in a separate list, so indexOfCommand searches only target
        // commands not yet claimed.
        ArrayList cmdList = new ArrayList(sourceList.size());
        for (Iterator i = sourceList.iterator(); i.hasNext();) {
            Command sourceCmd = (Command) i.next();
            // Each source command reuses the target command with the same id, if one exists. That
            // target is removed from targetList, so a repeated id cannot claim the same object
            // twice. Source commands with no match are copied instead.
            int index = indexOfCommand(targetList, sourceCmd.getId());
            Command targetCmd;
            if (index == -1)
                targetCmd = sourceCmd.copy();
            else {
                targetCmd = (Command) targetList.remove(index);
                targetCmd = sourceCmd.copyTo(targetCmd);
            }
            cmdList.add(targetCmd);
        }
        // Target commands whose ids matched no source command are dropped here. The result keeps
        // source order inside the original target list object, so holders of that list see the new
        // contents.
        targetList.clear();
        targetList.addAll(cmdList);
        return targetList;
    }

    private int getVMwareTypeOrdinal() {
        BackupSetContext bsc = null;

        // Maps the configured VMware version through DebugConfig.vmwareVersions to a
        // BackupSetContext ordinal. Returns -1 when the settings are not VMwareSettings, when the
        // version is not in the table, or when the name cannot be turned into a context.
        if (applicationSettings instanceof VMwareSettings) {
            String type = ((VMwareSettings)applicationSettings).getVersion();
            int index = ArrayUtil.indexOf(DebugConfig.vmwareVersions, type);
            if (index != -1) {
                type = DebugConfig.vmwareVersions[index].getName();
            }
            else {
                type = null;
            }
            if (type != null) {
                try {
                    bsc = BackupSetContext.fromName(type);
                    return bsc.ordinal();
                }
                catch (SerializationException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    public static boolean isLegacyDisabled() {
        return false;
    }

    /**
     * Indicate if the type of this backup set is file based
     * @return true for a file or Hyper-V backup set<br>
     *         false otherwise
     */
    public final boolean isFileBasedType() {
        // Hyper-V sets count as file based along with FILE sets.
        if ("FILE".equals(type) || "Microsoft Windows Virtualization".equals(type))
            return true;
        else
            return false;
    }

    /**
     * Shall the backup set backup EFS files.
     * @return true for backup EFS files<br>
     *         false otherwise.
     */
    public final boolean isBackupEfs() {
        return backupEfs;
    }

    /**
     * Indicate if a String object is a path that can be resolved to another path
     * @param o a String object
     * @return true if the input String object resolves to a path<br>
     *         false otherwise
     */
    public static boolean isPathResolvable(String o) {
        String toBeResolved;
        // True whenever NameDecoder.resolvePath gives a non-null result. The resolved path itself
        // is not kept.
        if ((toBeResolved = NameDecoder.resolvePath(o)) != null)
            return true;
        return false;
    }

    /**
     * Indicate if the current backup set uses VSS or any resolvable path in its working directory,
     * sources, filters, local destinations or commands. Only applies to Windows.
     * @return true if VSS is required or such a path is used<br>
     *         false otherwise
     */
    public final boolean isSharedPathUsed() {
        // Only Windows is considered, and requiresVss being true is enough on its own.
        if (!AppConfig.isWindows)
            return false;
        if (requiresVss())
            return true;
        boolean isPathAffectedByVss = isPathResolvable(workingDir);
        if (isPathAffectedByVss)
            return true;
        // Each loop stops at the first resolvable path, and the method returns true as soon as any
        // group contains one.
        for (Iterator i = selectedSources.iterator(); !isPathAffectedByVss && i.hasNext(); )
            isPathAffectedByVss = isPathResolvable(i.next().toString());
        if (isPathAffectedByVss)
            return true;
        // check filters
        if (filterSettings != null) {
            for (Iterator i = filterSettings.getFilters().iterator(); !isPathAffectedByVss && i.hasNext(); )
                isPathAffectedByVss = isPathResolvable(((Filter)i.next()).getTopDir());
            if (isPathAffectedByVss)
                return true;
        }
        // check local destinations
        if (destinationSettings != null) {
            for (Iterator i = destinationSettings.getDestinations().iterator(); !isPathAffectedByVss && i.hasNext(); ) {
                AbstractDestination dest = (AbstractDestination)i.next();
                // Only local destinations are checked. Other destination kinds never make this
                // true.
                if (dest instanceof LocalDestination)
                    isPathAffectedByVss = isPathResolvable(dest.getTopDir());
            }
            if (isPathAffectedByVss)
                return true;
        }
        // check pre-commands
        for (Iterator i = preCommands.iterator(); !isPathAffectedByVss && i.hasNext(); )
            isPathAffectedByVss = isPathResolvable(((Command)i.next()).getWorkingDir());
        if (isPathAffectedByVss)
            return true;
        // check post-commands
        for (Iterator i = postCommands.iterator(); !isPathAffectedByVss && i.hasNext(); )
            isPathAffectedByVss = isPathResolvable(((Command)i.next()).getWorkingDir());
        return isPathAffectedByVss;
    }

    /**
     * Method to create directory if it does not exist
     * @param dir <code>File</code> object.
     * @return true if the directory exists or is successfully created. false if otherwise.
     */
    public static boolean ensureDirectory(File dir) {
        if (NameDecoder.exists(dir))
            return true;
        try {
            // Existence is checked again after mkdirs instead of relying on that call. Any
            // exception counts as failure.
            NameDecoder.mkdirs(dir);
            if (NameDecoder.exists(dir))
                return true;
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Determines if the specified backup set is a DAG or cluster backup set
     *
     * @return true if is a DAG or cluster backup set<br>
     *         false otherwise
     */
    public final boolean isDagBackupSet() {
        // This stays empty unless the settings are for Exchange, MAPI or Hyper-V. The version
        // checks below then receive "" for any other settings class.
        String odt = "";
        if ((applicationSettings instanceof MSExchangeSettings)
                || (applicationSettings instanceof MSExMailboxSettings)
                || (applicationSettings instanceof MSHypervSettings))
            odt = applicationSettings.getVersion();
        if (("Microsoft Exchange Server".equals(this.type) && MSExchangeBackupManager.isDAGVersion(odt))
                || ("Microsoft Exchange Mail (MAPI)".equals(this.type) && MAPIExMessageBackupManager.isDAGVersion(odt))
                || ("Microsoft Windows Virtualization".equals(this.type) && MSHyperVMgr.isClusterBackupSet(odt))) {
            return true;
        }
        return false;
    }

    /**
     * Indicates whether the given machine name matches the schedule setting <br>
     * The match has value if any of the value in the schedule setting matches
     *
     * @param machineName
     *            The name of the machine
     * @return true if it matches <br>
     *         false if not
     */
    public final boolean matchesLocalHost(String machineName) {
        String scheduleSettingMachine = scheduleSettings.getComputerName();
        // A schedule of "*" matches every machine, even a null name. This check must stay before
        // the null test below.
        if ("*".equals(scheduleSettingMachine))
            return true;
        if (scheduleSettingMachine == null || "".equals(scheduleSettingMachine.trim())
                || machineName == null)
            return false;
        // A machine name of "*" matches any schedule that is not blank.
        if ("*".equals(machineName))
            return true;
        String[] serverName = StringUtil.split(scheduleSettingMachine, ",");
        for (int i = 0, length = serverName.length; i < length; i++) {
            if (AppConfig.isWindows) {
                // For Windows environment, must ignore case.
                if (serverName[i].equalsIgnoreCase(machineName))
                    return true;
            }
            else {
                // Outside Windows the match is case-sensitive. A schedule whose whole value is
                // exactly "localhost" or "localhost.localdomain" matches any machine name.
                // Example: schedule "localhost" with machine "srv1" gives true. Schedule
                // "srv1,srv2" with machine "SRV1" gives false here and true on Windows.
                if (serverName[i].equals(machineName)
                        || scheduleSettingMachine.equals("localhost")
                        || scheduleSettingMachine.equals("localhost.localdomain"))
                    return true;
            }
        }
        return false;
    }

    public String getEncryptionKey() {
        return encryptionSettings == null ? null : encryptionSettings.getKey();
    }

    public final void setEncryptionSettings(EncryptionSettings settings) {
        encryptionSettings = settings;
    }

    /** A new key for the set's encryption, with its algorithm, mode and length kept. */
    public final void setEncryptionKey(String key) {
        EncryptionSettings s = new EncryptionSettings(encryptionSettings.getAlgorithm(), encryptionSettings.getMode(), key, encryptionSettings.getKeyLength(), encryptionSettings.getKeyType());
        s.setEncodedKey(encryptionSettings.getEncodedKey());
        encryptionSettings = s;
    }

    public final void setEncodedEncryptionKey(String encodedKey) {
        encryptionSettings.setEncodedKey(encodedKey);
    }

    /** The key as stored beside the settings: its hash, tagged with the key type. */
    public static String encodeEncryptionKey(String keyType, String key) {
        return keyType + ":" + StringUtil.hash(key);
    }

    public final String getDefaultEncryptionKeyType() {
        return EncryptionSettings.KeyType.HASH.getType();
    }

    /** The proxy the set connects through: none for a set on its own (a set of a profile has the profile's). */
    public ProxySettings getProxySettings() {
        return null;
    }

    /** The set has encryption settings, and its key matches the encoded key stored with them. */
    public final void validateEncryptionKey() throws com.ixdaria.alrero.core.profile.EncryptionNotDefinedException, com.ixdaria.alrero.core.profile.InvalidEncryptionKeyException {
        if (encryptionSettings == null || encryptionSettings.getAlgorithm() == null || "".equals(encryptionSettings.getAlgorithm()))
            throw new com.ixdaria.alrero.core.profile.EncryptionNotDefinedException("Encryption is not defined for backup set " + name);
        String encoded = encryptionSettings.getEncodedKey();
        if (encoded != null && !"".equals(encoded) && !encoded.equals(encodeEncryptionKey(encryptionSettings.getKeyType(), encryptionSettings.getKey())))
            throw new com.ixdaria.alrero.core.profile.InvalidEncryptionKeyException("Invalid encryption key for backup set " + name);
    }

    /** The encryption settings carry their encoded key (settings of older versions do not). */
    public final boolean isSettingsMigrated() {
        return encryptionSettings != null && encryptionSettings.getEncodedKey() != null && !"".equals(encryptionSettings.getEncodedKey());
    }

    public final void migrateSettings() {
        if (encryptionSettings != null)
            encryptionSettings.setEncodedKey(encodeEncryptionKey(encryptionSettings.getKeyType(), encryptionSettings.getKey()));
    }

    /** A copy of the user's first backup set of the given type (e.g. "FILE"), or null when there is none. */
    public static BackupSet getInstance(AppConfig config, String type) {
        if (config == null || config.getUserProfile() == null)
            return null;
        for (Object bset : config.getUserProfile().getBackupSets())
            if (type.equals(((BackupSet) bset).getType()))
                return ((BackupSet) bset).copy();
        return null;
    }

    public final void removeAllSelectedSources() {
        selectedSources.clear();
    }

    public final void removeAllDeselectedSources() {
        deselectedSources.clear();
    }

    public final void setCompressType(String compressType) {
        this.compressType = compressType;
    }

    /** The comma-separated computer names hold this computer ("*" is every computer). */
    private static boolean isThisComputer(String names) {
        if (names == null || "".equals(names.trim()))
            return false;
        for (String n : StringUtil.split(names, ","))
            if ("*".equals(n.trim()) || (AppConfig.isWindows ? n.trim().equalsIgnoreCase(AppConfig.getComputerName()) : n.trim().equals(AppConfig.getComputerName())))
                return true;
        return false;
    }

    public final boolean isRunScheduleOnThisComputer() {
        return matchesLocalHost(AppConfig.getComputerName());
    }

    public boolean isRunCdpOnThisComputer() {
        return cdpSettings != null && isThisComputer(cdpSettings.getComputerName());
    }

    public final boolean isShowLogoutBackupReminderOnThisComputer() {
        return reminderSettings != null && isThisComputer(reminderSettings.getLogoutComputerName());
    }

    public final boolean isShowOfflineBackupReminderOnThisComputer() {
        return reminderSettings != null && isThisComputer(reminderSettings.getOfflineComputerName());
    }

    /** No computer owns the set yet: its schedule names none. */
    public final boolean isOwnerNotDefined() {
        return scheduleSettings == null || scheduleSettings.getComputerName() == null || "".equals(scheduleSettings.getComputerName().trim());
    }

    /** This computer becomes the one that runs the set's schedule. */
    public final void takeOwnership() {
        if (scheduleSettings != null)
            scheduleSettings.setComputerName(AppConfig.getComputerName());
    }

    /** The name of a backup job started now: its start time, as job names are compared. */
    public String getBackupJobName() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new java.util.Date());
    }

    /**
     * The manager of the set's host application for a job of the screens, or null: the backup
     * command (CloudBackupSetCommand) runs each application's own backup manager itself.
     */
    public com.ixdaria.obx.core.backup.file.ApplicationManager getApplicationManager() {
        return null;
    }

    /**
     * Determines if the specified backup set requires VSS to run.
     * @return true if the backup set access file sources that has add-in application that requires VSS to backup consistently
     */
    public boolean requiresVss() {
        // Outside Windows no backup set requires VSS.
        if (!AppConfig.isWindows)
            return false;
        if ("FILE".equals(type)) {
            FileSettings fs = null;
            if (applicationSettings instanceof FileSettings)
                fs = (FileSettings)applicationSettings;
            // A FILE set needs VSS only when at least one Windows application folder option is
            // selected. A FILE set whose settings are not FileSettings never needs it.
            if (fs != null &&
                    (
                            fs.getWindowsDesktop() ||
                            fs.getWindowsFavourites() ||
                            fs.getWindowsLiveMail() ||
                            fs.getWindowsMail() ||
                            fs.getWindowsMyDocuments() ||
                            fs.getWindowsOutlook() ||
                            fs.getWindowsOutlookExpress())) {
                return true;
            }
            return false;
        }
        else if ("Microsoft Exchange Server".equals(type)) {
            // Exchange Server requires VSS only for versions that MSExchangeBackupManager reports
            // as VSS types. Other versions fall through to the DAG check below.
            if (applicationSettings instanceof MSExchangeSettings
                    && MSExchangeBackupManager.isExchangeVSSType(applicationSettings.getVersion())) {
                return true;
            }
        }
        else if ("Microsoft Exchange Mail (MAPI)".equals(type)) {
            // MAPI mailbox sets always require VSS on Windows.
            return true;
        }
        else if ("Microsoft Windows Virtualization".equals(type)) {
            // Hyper-V sets always require VSS on Windows.
            return true;
        }
        else if ("VMware Virtualization".equals(type)) {
            int vtOrdinal = -1;
            // The ordinal indexes DebugConfig.vssRequired. A value of -1 means the version could
            // not be mapped, and then no VSS is required.
            if ((vtOrdinal = getVMwareTypeOrdinal()) != -1
                    && DebugConfig.vssRequired[vtOrdinal])
                return true;
            return false;
        }
        // Only Exchange Server sets and types not listed above reach this line. isDagBackupSet can
        // be true only for Exchange, MAPI and Hyper-V sets, so the other types end with false.
        if (isDagBackupSet())
            return true;
        return false;
    }

    /**
     * Returns the schedule host names
     *
     * @return String[] a list of host names
     */
    public final String[] getScheduleHostNames() {
        // Null or blank machine names give null rather than an empty array.
        if (scheduleSettings.getComputerName() == null
                || "".equals(scheduleSettings.getComputerName().trim()))
            return null;
        String[] hosts = StringUtil.split(scheduleSettings.getComputerName(), ",");
        return hosts;
    }

    /**
     * Returns ArrayList of StartStop of every backup modes of the backup set.
     *
     * @param timezone determine the actual start time of the backup job for scheduling
     * @return ArrayList of StartStop instances
     */
    public final Collection getStartStopList(TimeZone timezone) {
        // The order is daily, weekly, monthly, custom, then database CDP. Null StartStops are left
        // out.
        ArrayList list = new ArrayList(10);
        list.addAll(collectStartStops(scheduleSettings.getDailySchedules(), timezone));
        list.addAll(collectStartStops(scheduleSettings.getWeeklySchedules(), timezone));
        list.addAll(collectStartStops(scheduleSettings.getMonthlySchedules(), timezone));
        list.addAll(collectStartStops(scheduleSettings.getCustomSchedules(), timezone));
        DbCdpSchedule cdpSchedule = getDbCdpSchedule();
        AbstractSchedule.StartStop cdp = (cdpSchedule != null ? cdpSchedule.getStartStop(timezone) : null);
        if (cdp != null)
            list.add(cdp);
        return list;
    }

    /**
     * Collects StartStop instances from the schedule list.
     *
     * @param scheduleList List of AbstractSchedule instances
     * @param timezone determine the actual start time of the backup job for scheduling
     * @return Collection of StartStop instances
     */
    private static Collection collectStartStops(ArrayList scheduleList, TimeZone timezone) {
        ArrayList list = new ArrayList(5);
        for (Iterator i = scheduleList.iterator(); i.hasNext();) {
            AbstractSchedule schedule = ((AbstractSchedule)i.next());
            AbstractSchedule.StartStop stop = schedule.getStartStop(timezone);
            if (stop != null)
                list.add(stop);
        }
        return list;
    }

    /**
     * Retrieves the database CDP schedule from the backup set.
     *
     * @return DbCdpSchedule if the database CDP has been enabled; otherwise null
     */
    private DbCdpSchedule getDbCdpSchedule() {
        // Only DatabaseCDPSettings with a non-empty temp directory yield a schedule, so FILE sets
        // never do.
        if (cdpSettings == null
                || !(cdpSettings instanceof DatabaseCDPSettings))
            return null;
        DatabaseCDPSettings dbCdpSettings = (DatabaseCDPSettings)cdpSettings;
        String tempDir = dbCdpSettings.getTempDir();
        if (tempDir == null || "".equals(tempDir))
            return null;
        // Create DbCdpSchedule.
        String dbCdpEvent = dbCdpSettings.getEvent();
        int dbCdpInterval = dbCdpSettings.getInterval();
        return new DbCdpSchedule(dbCdpEvent, dbCdpInterval);
    }

    /**
     * Returns the first backup mode StartStop instance from the list.
     *
     * @param timezone determine the actual start time of the backup job for scheduling
     *
     * @return the first StartStop instance; otherwise null
     */
    public final AbstractSchedule.StartStop getFirstStartStop(TimeZone timezone) {
        AbstractSchedule.StartStop first;
        // Category order wins over time: any daily StartStop is returned before a weekly one, even
        // when the weekly one starts earlier.
        if ((first = pickFirstStartStop(scheduleSettings.getDailySchedules(), timezone)) != null)
            return first;
        if ((first = pickFirstStartStop(scheduleSettings.getWeeklySchedules(), timezone)) != null)
            return first;
        if ((first = pickFirstStartStop(scheduleSettings.getMonthlySchedules(), timezone)) != null)
            return first;
        if ((first = pickFirstStartStop(scheduleSettings.getCustomSchedules(), timezone)) != null)
            return first;
        DbCdpSchedule cdpSchedule = getDbCdpSchedule();
        first = (cdpSchedule != null ? cdpSchedule.getFirstStartStop(timezone) : null);
        if (first != null)
            return first;
        return null;
    }

    /**
     * Returns the first StartStop instance from the list. Among instances with the same
     * start time, a later one replaces the current pick unless the current one is a database
     * backup, or a differential backup and the later one is not a database backup.
     *
     * @param scheduleList List of AbstractSchedule instances
     *
     * @param timezone determine the actual start time of the backup job for scheduling
     *
     * @return the first StartStop instance; otherwise null
     */
    private AbstractSchedule.StartStop pickFirstStartStop(ArrayList scheduleList, TimeZone timezone) {
        AbstractSchedule.StartStop first = null;
        if (scheduleList != null)
            for (Iterator i = scheduleList.iterator(); i.hasNext();) {
                AbstractSchedule schedule = ((AbstractSchedule)i.next());
                AbstractSchedule.StartStop stop = schedule.getFirstStartStop(timezone);
                if (stop != null)
                    if (first == null)
                        first = stop;
                    else if (first.startTime == stop.startTime) {
                        // Ties on start time are settled by mode priority: a DATABASE pick is
                        // never replaced, a DIFFERENTIAL pick yields only to a DATABASE stop, and
                        // a pick of any other mode yields to the later entry. For example, another
                        // mode, then DIFFERENTIAL, then DATABASE, all at one time, ends with
                        // DATABASE. A stop with a different start time never replaces the current
                        // pick, so list order decides in that case.
                        if ("DATABASE".equals(first.mode))
                            continue;
                        if ("DIFFERENTIAL".equals(first.mode)
                                && !"DATABASE".equals(stop.mode))
                            continue;
                        first = stop;
                    }
            }
        return first;
    }

    /**
     * Returns the last backup mode StartStop instance from the list.
     *
     * @param timezone determine the actual start time of the backup job for scheduling
     *
     * @return the last StartStop instance; otherwise null
     *
     */
    public final AbstractSchedule.StartStop getLastStartStop(TimeZone timezone) {
        AbstractSchedule.StartStop last;
        // As in getFirstStartStop, the first category with a result wins, whatever the times in
        // later categories.
        if ((last = pickLastStartStop(scheduleSettings.getDailySchedules(), timezone)) != null)
            return last;
        if ((last = pickLastStartStop(scheduleSettings.getWeeklySchedules(), timezone)) != null)
            return last;
        if ((last = pickLastStartStop(scheduleSettings.getMonthlySchedules(), timezone)) != null)
            return last;
        if ((last = pickLastStartStop(scheduleSettings.getCustomSchedules(), timezone)) != null)
            return last;
        DbCdpSchedule cdpSchedule = getDbCdpSchedule();
        last = (cdpSchedule != null ? cdpSchedule.getLastStartStop(timezone) : null);
        if (last != null)
            return last;
        return null;
    }

    /**
     * Returns the last StartStop instance from the list, with the same tie rules as
     * {@link #pickFirstStartStop(ArrayList, TimeZone)}.
     *
     * @param scheduleList List of AbstractSchedule instances
     * @param timezone determine the actual start time of the backup job for scheduling
     *
     * @return the last StartStop instance; otherwise null
     */
    private AbstractSchedule.StartStop pickLastStartStop(ArrayList scheduleList, TimeZone timezone) {
        AbstractSchedule.StartStop last = null;
        if (scheduleList != null)
            for (Iterator i = scheduleList.iterator(); i.hasNext();) {
                AbstractSchedule schedule = ((AbstractSchedule) i.next());
                AbstractSchedule.StartStop stop = schedule.getLastStartStop(timezone);
                if (stop != null)
                    if (last == null)
                        last = stop;
                    else if (last.startTime == stop.startTime) {
                        // Ties use the same mode priority as pickFirstStartStop. A stop with a
                        // different start time never replaces the current pick, so the earliest
                        // non-null entry in list order is kept.
                        if ("DATABASE".equals(last.mode))
                            continue;
                        if ("DIFFERENTIAL".equals(last.mode)
                                && !"DATABASE".equals(stop.mode))
                            continue;
                        last = stop;
                    }
            }
        return last;
    }

    /**
     * Builds a uniquely named check file path in the working directory.
     * @param accessPassword a String object hashed into the file name
     * @param isLocal true for a "local_chk.tmp" file, false for a "chk.tmp" file
     * @return <code>File</code> of check file.
     */
    public static File createCheckFile(String accessPassword, boolean isLocal, String workingDir) {
        String name = null;
        if (isLocal) {
            name = "local_chk.tmp";
        }
        else {
            name = "chk.tmp";
        }
        File workingDirFile = new File(workingDir);
        CRC32 hash = new CRC32();
        hash.update(accessPassword.getBytes());
        // The name is the CRC32 of the password in lowercase hex without leading zeros, then a
        // signed random int, then the base name. For example, a checksum of 0x0a1b2c3d and a draw
        // of -42 give "a1b2c3d_-42_chk.tmp". The random part makes repeated calls with the same
        // password likely to give different names. getBytes uses the platform default charset, so
        // a non-ASCII password may hash differently on different platforms. A null password throws
        // NullPointerException.
        name =
            Long.toString(hash.getValue(), 16) + "_" + random.nextInt() + "_" + name;
        File deltaFile = new File(workingDirFile, name);
        return deltaFile;
    }

    /**
     * Builds a uniquely named delta file path in the working directory.
     * @param accessPassword a String object hashed into the file name
     * @param isLocal true for a "local_delta.tmp" file, false for a "delta.tmp" file
     * @return <code>File</code> of delta file.
     */
    public static File createDeltaFile(String accessPassword,
                                       boolean isLocal,
                                       String workingDir) {
        String name = null;
        if (isLocal) {
            name = "local_delta.tmp";
        }
        else {
            name = "delta.tmp";
        }
        File workingDirFile = new File(workingDir);
        CRC32 hash = new CRC32();
        hash.update(accessPassword.getBytes());
        // This builds the same name as createCheckFile, with the delta base name. Example:
        // "a1b2c3d_-42_delta.tmp".
        name = Long.toString(hash.getValue(), 16) + "_" + random.nextInt() + "_" + name;
        File deltaFile = new File(workingDirFile, name);
        return deltaFile;
    }

    /**
     * Retrieves the name of the delta folder for today. A monthly delta folder takes
     * precedence over a weekly one; otherwise the default delta folder is used.
     * @return name of the delta folder
     */
    public final String getDeltaDirName(TimeZone timezone) {
        try {
            Calendar calendar = Calendar.getInstance(timezone);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so day is 0 for Sunday up to 6 for
            // Saturday.
            int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;

            // weekly delta
            String weeklyDeltaDir = inFileDeltaSettings.getWeeklySchedule().getDay(day);

            calendar = Calendar.getInstance(timezone);
            // DAY_OF_MONTH runs from 1 to 31 in the given time zone.
            int monthlyDay = calendar.get(Calendar.DAY_OF_MONTH);

            // monthly delta
            String monthlyDeltaDir = inFileDeltaSettings.getMonthlySchedule().getMonthSetting(monthlyDay, timezone);

            // An empty string means no folder for that period. A monthly folder wins over a weekly
            // one, and when both are empty the default folder is used. Example: weekly "WeekMon"
            // with monthly "" gives "WeekMon", while weekly "WeekMon" with monthly "Month01" gives
            // "Month01".
            if (!"".equals(weeklyDeltaDir)) {

                if (!"".equals(monthlyDeltaDir))
                    return monthlyDeltaDir;
                else
                    return weeklyDeltaDir;

            }
            else if (!"".equals(monthlyDeltaDir))

                return monthlyDeltaDir;

            // Set the default delta folder
            return inFileDeltaSettings.getDefaultDeltaType();

        }
        catch (Exception e) {
            // Any exception while looking up the weekly or monthly folder falls back to the
            // default folder.
            return this.inFileDeltaSettings.getDefaultDeltaType();
        }
    }

    public final String getNotesProgramPath() throws IOException {
        String notesIniPath = null;
        // Types other than Lotus Notes and Lotus Domino return "" without reading any file.
        if (applicationSettings instanceof LotusNotesSettings)
            notesIniPath = ((LotusNotesSettings)applicationSettings).getNotesIniPath();
        else if (applicationSettings instanceof LotusDominoSettings)
            notesIniPath = ((LotusDominoSettings)applicationSettings).getNotesIniPath();
        else
            return "";
        String line;
        // A missing ini file throws FileNotFoundException to the caller. The reader is closed in
        // finally on every path.
        BufferedReader readINI = new BufferedReader(new FileReader(notesIniPath));
        try {
            while ((line = readINI.readLine()) != null) {
                if (line.startsWith("NotesProgram")) {
                    int endIndex = line.length();
                    // Everything after the first "=" is taken as the value. With no "=", indexOf
                    // gives -1, so begIndex is 0 and the whole line is used. Example:
                    // "NotesProgram=C:\Notes" yields "C:\Notes". A path that does not exist is
                    // skipped and the search goes on with later lines.
                    int begIndex = line.indexOf("=") + 1;
                    line = line.substring(begIndex, endIndex);
                    File notesExeFile = new File(line);
                    if (notesExeFile.exists()) {
                        return line;
                    }
                }
            }
        }
        finally {
            readINI.close();
        }
        return "";
    }

    /**
     * Checks if a directory is writable.
     * @param dir - File of destination to check
     * @return <code>boolean</code> - true if the directory is writable, false otherwise.
     */
    public static boolean isWritableDirectory(File dir) {
        try {
            // A directory counts as writable when a temporary file can be created in it. The file
            // is deleted at once, and the suffix "tmp" is used exactly as given, with no leading
            // dot.
            File checkFile = File.createTempFile("CheckWritable", "tmp", dir);
            checkFile.delete();
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the settings version, or null when there are no application settings.
     */
    public final String getApplicationSettingsId() {
        String id = null;
        if (applicationSettings != null) {
            id = applicationSettings.getVersion();
        }
        return id;
    }

    public final String getLotusDominoNotesIniPath() {
        // Each type-specific getter from here on throws RuntimeException when the set's type does
        // not match. It returns null when the type matches but the settings object is of another
        // class.
        if (!"Lotus Domino".equals(type)) {
            throw new RuntimeException("Method getLotusDominoNotesIniPath is not available for \"" + type + "\" type backup set.");
        }
        String id = null;
        if (applicationSettings instanceof LotusDominoSettings) {
            id = ((LotusDominoSettings)applicationSettings).getNotesIniPath();
        }
        return id;
    }

    public final String getLotusNotesNotesIniPath() {
        if (!"Lotus Notes".equals(type)) {
            throw new RuntimeException("Method getLotusNotesNotesIniPath is not available for \"" + type + "\" type backup set.");
        }
        String id = null;
        if (applicationSettings instanceof LotusNotesSettings) {
            id = ((LotusNotesSettings)applicationSettings).getNotesIniPath();
        }
        return id;
    }

    public final String getMySQLUsername() {
        if (!"MySQL".equals(type)) {
            throw new RuntimeException("Method getMySQLUsername is not available for \"" + type + "\" type backup set.");
        }
        String username = null;
        if (applicationSettings instanceof MySQLSettings) {
            username = ((MySQLSettings)applicationSettings).getUsername();
        }
        return username;
    }

    public final String getMySQLPassword() {
        if (!"MySQL".equals(type)) {
            throw new RuntimeException("Method getMySQLPassword is not available for \"" + type + "\" type backup set.");
        }
        String password = null;
        if (applicationSettings instanceof MySQLSettings) {
            password = ((MySQLSettings)applicationSettings).getPassword();
        }
        return password;
    }

    public final String getMySQLHost() {
        if (!"MySQL".equals(type)) {
            throw new RuntimeException("Method getMySQLHost is not available for \"" + type + "\" type backup set.");
        }
        String host = null;
        if (applicationSettings instanceof MySQLSettings) {
            host = ((MySQLSettings)applicationSettings).getHost();
        }
        return host;
    }

    public final String getMySQLPort() {
        if (!"MySQL".equals(type)) {
            throw new RuntimeException("Method getMySQLPort is not available for \"" + type + "\" type backup set.");
        }
        String port = null;
        if (applicationSettings instanceof MySQLSettings) {
            port = ((MySQLSettings)applicationSettings).getPort();
        }
        return port;
    }

    public final String getMysqldumpPath() {
        if (!"MySQL".equals(type)) {
            throw new RuntimeException("Method getMysqldumpPath is not available for \"" + type + "\" type backup set.");
        }
        String mySQLPath = null;
        if (applicationSettings instanceof MySQLSettings) {
            mySQLPath = ((MySQLSettings)applicationSettings).getMysqldumpPath();
        }
        return mySQLPath;
    }

    public final String getOracleLoginId() {
        if (!"Oracle Database Server".equals(type)) {
            throw new RuntimeException("Method getOracleLoginID is not available for \"" + type + "\" type backup set.");
        }
        String loginId = null;
        if (applicationSettings instanceof OracleSettings) {
            loginId = ((OracleSettings)applicationSettings).getLoginId();
        }
        return loginId;
    }

    public final String getOraclePassword() {
        if (!"Oracle Database Server".equals(type)) {
            throw new RuntimeException("Method getOraclePassword is not available for \"" + type + "\" type backup set.");
        }
        String password = null;
        if (applicationSettings instanceof OracleSettings) {
            password = ((OracleSettings)applicationSettings).getPassword();
        }
        return password;
    }

    public final String getOracleHost() {
        if (!"Oracle Database Server".equals(type)) {
            throw new RuntimeException("Method getOracleHost is not available for \"" + type + "\" type backup set.");
        }
        String host = null;
        if (applicationSettings instanceof OracleSettings) {
            host = ((OracleSettings)applicationSettings).getHost();
        }
        return host;
    }

    public final String getOraclePort() {
        if (!"Oracle Database Server".equals(type)) {
            throw new RuntimeException("Method getOraclePort is not available for \"" + type + "\" type backup set.");
        }
        String port = null;
        if (applicationSettings instanceof OracleSettings) {
            port = ((OracleSettings)applicationSettings).getPort();
        }
        return port;
    }

    public final String getOracleSid() {
        if (!"Oracle Database Server".equals(type)) {
            throw new RuntimeException("Method getOracleSID is not available for \"" + type + "\" type backup set.");
        }
        String oracleSID = null;
        if (applicationSettings instanceof OracleSettings) {
            oracleSID = ((OracleSettings)applicationSettings).getSid();
        }
        return oracleSID;
    }

    public final String getShadowProtectInstallLocation() {
        if (!"ShadowProtect Bare Metal".equals(type)) {
            throw new RuntimeException("Method getShadowProtectInstallLocation is not available for \"" + type + "\" type backup set.");
        }
        String installLocation = null;
        if (applicationSettings instanceof ShadowProtectSettings) {
            installLocation = ((ShadowProtectSettings)applicationSettings).getInstallLocation();
        }
        return installLocation;
    }

    public final String getVMwareUsername() {
        if (!"VMware Virtualization".equals(type)) {
            throw new RuntimeException("Method getVMwareUsername is not available for \"" + type + "\" type backup set.");
        }
        String userName = null;
        if (applicationSettings instanceof VMwareSettings) {
            userName = ((VMwareSettings)applicationSettings).getUsername();
        }
        return userName;
    }

    public final String getVMwarePassword() {
        if (!"VMware Virtualization".equals(type)) {
            throw new RuntimeException("Method getVMwarePassword is not available for \"" + type + "\" type backup set.");
        }
        String host = null;
        if (applicationSettings instanceof VMwareSettings) {
            host = ((VMwareSettings)applicationSettings).getPassword();
        }
        return host;
    }

    public final String getVMwareHost() {
        if (!"VMware Virtualization".equals(type)) {
            throw new RuntimeException("Method getVMwareHost is not available for \"" + type + "\" type backup set.");
        }
        String host = null;
        if (applicationSettings instanceof VMwareSettings) {
            host = ((VMwareSettings)applicationSettings).getHost();
        }
        return host;
    }

    public final String getVMwareSshHost() {
        if (!"VMware Virtualization".equals(type)) {
            throw new RuntimeException("Method getVMwareHost is not available for \"" + type + "\" type backup set.");
        }
        String sshHost = null;
        if (applicationSettings instanceof VMwareSettings) {
            sshHost = ((VMwareSettings)applicationSettings).getHost();
        }
        return sshHost;
    }

    public final String getVMwareSshPort() {
        if (!"VMware Virtualization".equals(type)) {
            throw new RuntimeException("Method getVMwareSSHPort is not available for \"" + type + "\" type backup set.");
        }
        String sshPort = null;
        if (applicationSettings instanceof VMwareSettings) {
            sshPort = ((VMwareSettings)applicationSettings).getSshPort();
        }
        return sshPort;
    }

    /**
     * This delegates to copy rather than Object.clone, so the result is built through copyInto.
     */
    public Object clone() {
        return this.copy();
    }

    /** Names a new set (one that a destination is tested for before it is saved). */
    public void setID(String backupSetId) {
        this.backupSetId = backupSetId;
    }
}
