/*
 * Holds two things. The static flags are computed once at class load from system properties,
 * environment variables and the OS name. The instance is a view of one project, through which the
 * screens reach the loaded user profile, its server and proxy settings, the licence, the policies
 * and the cloud managers. Static fields initialize in declaration order, so each derived flag
 * reads only flags declared above it. Instance state is the project, a lazily built integrity
 * check manager, the login result that loadUserProfile sets and resetForNewLogin clears, and the
 * destination paths collected during tests.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cpf.PolicyList;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Static platform and configuration facts of the running client, read once from the system
 * properties (which afc.opt / cb.opt may have filled, see OptionLoader). Some values are known
 * under two names (IS_WINDOWS / isWindows, OS_NAME / osName ...): both hold the same value.
 */
public final class AppConfig implements com.ixdaria.obcs.AppSettings
{
  public static final String OS_NAME = System.getProperty("os.name", "");
  public static final String OS_VERSION = System.getProperty("os.version", "");
  public static final String OS_ARCH = System.getProperty("os.arch", "");
  public static final String JAVA_VENDOR = System.getProperty("java.vendor", "");
  public static final String JAVA_VERSION = System.getProperty("java.version", "");
  public static final String osName = OS_NAME;
  public static final String osVersion = OS_VERSION;

  /**
   * Lower-cased once so every version check below matches without regard to case; for example
   * "Windows 10" becomes "windows 10".
   */
  private static final String OS = OS_NAME.toLowerCase();

  public static final boolean IS_WINDOWS = OS.startsWith("windows");
  public static final boolean isWindows = IS_WINDOWS;
  public static final boolean isNonWindows = !IS_WINDOWS;
  public static final boolean IS_MAC = OS.startsWith("mac");
  public static final boolean isMac = IS_MAC;
  public static final boolean isMacOs = IS_MAC;
  public static final boolean IS_LINUX = OS.startsWith("linux");
  public static final boolean isLinux = IS_LINUX;
  public static final boolean isUnix = !IS_WINDOWS;
  /**
   * Any architecture name that contains 64 counts, such as amd64 or x86_64.
   */
  public static final boolean IS_64BIT = OS_ARCH.indexOf("64") != -1;
  public static final boolean is64Bit = IS_64BIT;

  public static final boolean IS_WINDOWS_9X = IS_WINDOWS && (OS.indexOf("95") != -1 || OS.indexOf("98") != -1);
  /**
   * The leading space means "me" must start a word after the OS family name; a "me" buried inside
   * a word does not match.
   */
  public static final boolean IS_WINDOWS_ME = IS_WINDOWS && OS.indexOf(" me") != -1;
  public static final boolean IS_WINDOWS_9X_ME = IS_WINDOWS_9X || IS_WINDOWS_ME;
  public static final boolean isWin9x = IS_WINDOWS_9X_ME;
  public static final boolean IS_WINDOWS_NT4 = IS_WINDOWS && OS.indexOf("nt") != -1 && OS_VERSION.startsWith("4.");
  public static final boolean IS_WINDOWS_2000 = IS_WINDOWS && OS.indexOf("2000") != -1;
  public static final boolean IS_WINDOWS_XP = IS_WINDOWS && OS.indexOf("xp") != -1;
  public static final boolean IS_WINDOWS_VISTA = IS_WINDOWS && OS.indexOf("vista") != -1;
  public static final boolean IS_WINDOWS_2008 = IS_WINDOWS && OS.indexOf("2008") != -1;
  public static final boolean IS_WINDOWS_7 = IS_WINDOWS && OS.indexOf("windows 7") != -1;
  /**
   * "windows 8.1" also contains "windows 8", so on 8.1 both IS_WINDOWS_8 and IS_WINDOWS_8_1 are
   * true.
   */
  public static final boolean IS_WINDOWS_8 = IS_WINDOWS && OS.indexOf("windows 8") != -1;
  public static final boolean IS_WINDOWS_8_1 = IS_WINDOWS && OS.indexOf("windows 8.1") != -1;
  public static final boolean IS_WINDOWS_2012 = IS_WINDOWS && OS.indexOf("2012") != -1;
  public static final boolean IS_WINDOWS_10 = IS_WINDOWS && OS.indexOf("windows 10") != -1;
  /**
   * isOldWindows gates LINK_16_SUPPORTED and SHADOW_COPY_SUPPORTED below.
   */
  public static final boolean isOldWindows = IS_WINDOWS_9X_ME || IS_WINDOWS_NT4;
  public static final boolean IS_WIN_FILE_PERMISSION_OS = IS_WINDOWS && !IS_WINDOWS_9X_ME;
  public static final boolean IS_JAVA_ONLY_PLATFORM = !IS_WINDOWS && !IS_MAC && !IS_LINUX;

  // symbolic link kinds that are left out on some Windows versions
  public static final boolean WIN_LINKS_EXCLUDED_1 = flag("win.links.excluded.1", false);
  public static final boolean WIN_LINKS_EXCLUDED_2 = flag("win.links.excluded.2", false);
  public static final boolean WIN_LINKS_EXCLUDED_3 = flag("win.links.excluded.3", false);
  public static final boolean WIN_LINKS_EXCLUDED_4 = flag("win.links.excluded.4", false);
  public static final boolean WIN_LINKS_EXCLUDED_5 = flag("win.links.excluded.5", false);
  /**
   * Every non-Windows system counts as supported; on Windows, only versions other than 9x, ME and
   * NT4 do.
   */
  public static final boolean LINK_16_SUPPORTED = !IS_WINDOWS || !isOldWindows;
  /**
   * On Windows, one of the listed version names must match; a name that matches none of them, such
   * as XP or 2000, gives false.
   */
  public static final boolean LINK_33_34_SUPPORTED = !IS_WINDOWS || IS_WINDOWS_VISTA || IS_WINDOWS_2008 || IS_WINDOWS_7
    || IS_WINDOWS_8 || IS_WINDOWS_2012 || IS_WINDOWS_10;
  public static final boolean LINK_49_50_SUPPORTED = LINK_33_34_SUPPORTED;

  /**
   * Each flag reads its property once, when the class loads; setting the property later has no
   * effect on these final values.
   */
  public static final boolean DEBUG = flag("debug", false);
  public static final boolean SKIP_CHMOD = flag("skip.chmod", false);
  public static final boolean ADD_SHUTDOWN_HOOK = flag("add.shutdown.hook", true);
  public static final boolean USE_CANONICAL_PATH = flag("use.canonical.path", false);
  public static final boolean RESOLVE_SHORTCUTS = flag("resolve.shortcuts", IS_WINDOWS);
  public static final boolean RESTORE_PERMISSION = flag("restore.permission", true);
  public static final boolean FORCE_FULL_UPLOAD = flag("force.full.upload", false);
  /**
   * Defaults depend on the platform: ACLs default on only for Windows versions with file
   * permissions, and shortcuts resolve by default only on Windows.
   */
  public static final boolean IS_ACL_ENABLED = flag("acl.enabled", IS_WIN_FILE_PERMISSION_OS);
  public static final boolean SHADOW_COPY_SUPPORTED = IS_WINDOWS && !isOldWindows;
  public static final boolean DETECT_LOCATION_BY_TIMEZONE = flag("detect.location.by.timezone", false);
  public static final String LIB_BASE_DIR = System.getProperty("lib.base.dir", System.getProperty("user.dir", "."));

  /**
   * Unlike the final values above, these can change at run time; only their starting values come
   * from properties read at class load.
   */
  public static boolean ignorePathCase = IS_WINDOWS || IS_MAC;
  /**
   * Stays false where shadow copy is not supported, whatever the property says.
   */
  public static boolean shadowCopyEnabled = SHADOW_COPY_SUPPORTED && flag("shadow.copy.enabled", true);
  public static boolean resourceForkEnabled = IS_MAC && flag("resource.fork.enabled", true);
  public static boolean resourceMode = flag("resource.mode", false);
  public static boolean linkTimeOnCreate = flag("link.time.on.create", false);
  public static boolean linkTimeOnRestore = flag("link.time.on.restore", false);
  public static boolean checkWorkingDirs = flag("check.working.dirs", true);
  public static boolean useDefaultState = flag("use.default.state", false);
  /**
   * Starts false, and nothing in this class sets it.
   */
  public static boolean isStopping = false;
  public static String workingDir = System.getProperty("user.dir", ".");
  public static String productName = System.getProperty("product.name", "Backup");

  // licence state: set only by the licence code, never by configuration
  public static boolean licensed = false;
  public static boolean evaluation = false;
  public static boolean activated = false;

  public static final boolean INITIALIZED = true;

  /**
   * Filled by getComputerName on first use and guarded by that method's lock.
   */
  private static String computerName = null;

  private AppConfig()
  {
  }

  private static boolean flag(String name, boolean def)
  {
    // An absent property gives the default. A present one is true only when it reads "true",
    // ignoring case and surrounding spaces, so "yes" or "1" gives false even when the default is
    // true.
    String v = System.getProperty(name);
    return v == null ? def : "true".equalsIgnoreCase(v.trim());
  }

  public static String getProductName()
  {
    return productName;
  }

  /** The edition named by the product.edition property (set from config.ini), or "". */
  public static String getEdition()
  {
    return System.getProperty("product.edition", "");
  }

  public static synchronized String getComputerName()
  {
    // The first call fixes the name for the life of the process, including the "localhost"
    // fallback.
    if (computerName == null)
    {
      String name = IS_WINDOWS ? System.getenv("COMPUTERNAME") : System.getenv("HOSTNAME");
      // Windows reads COMPUTERNAME and other systems read HOSTNAME. When that is unset or empty
      // the local host lookup is tried, and if it fails the name becomes "localhost".
      if (name == null || "".equals(name))
      {
        try
        {
          name = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
          name = "localhost";
        }
      }
      computerName = name;
    }
    return computerName;
  }

  public static String getMachineName()
  {
    return getComputerName();
  }

  public static String getIpAddress()
  {
    try
    {
      // Looked up on every call and not cached; any failure gives the loopback address.
      return InetAddress.getLocalHost().getHostAddress();
    }
    catch (Exception e)
    {
      return "127.0.0.1";
    }
  }

  public static String getUserName()
  {
    return System.getProperty("user.name", "");
  }

  public static String getLoginName()
  {
    return getUserName();
  }

  /** Name of the profile file (without extension) in the user's settings folder. */
  public static String getProfileName()
  {
    return "profile";
  }

  public static int getProcessorCount()
  {
    return Runtime.getRuntime().availableProcessors();
  }

  /** True when this process runs as the scheduler service (cbs). */
  public static boolean isRunAsService()
  {
    return "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.service"));
  }

  // ---- the client screens' context (AppContextHolder): the project whose profile they show

  private ProjectInfo info;

  /**
   * info may be null: getLanguage, getUserProfile and loadUserProfile handle that, while
   * getLoggerSettings, getSettingHome, getLicenseManager and createCloudManager need it set.
   */
  public AppConfig(ProjectInfo info)
  {
    this.info = info;
  }

  public ProjectInfo getProjectInfo()
  {
    return info;
  }

  /** The language of the profile's messages (the restore actions' settings); the UI's before a profile is loaded. */
  public String getLanguage()
  {
    // Falls back to the UI language when there is no project or its profile is not loaded yet.
    return info != null && info.getProfile() != null ? info.getLanguage() : UiLanguage.getLanguage();
  }

  /** The environment the client runs in: the Microsoft cloud of its accounts. */
  public String getEnvironment()
  {
    return getCloudEnvironment();
  }

  /** The project of the client's current configuration (AppContextHolder), null without one. */
  public static com.ixdaria.obcs.ProjectConstant getProjectConstant()
  {
    // Reads whatever context the holder has at the moment, so the result follows the holder, not
    // this instance.
    AppConfig current = com.ixdaria.alrero.ui.AppContextHolder.getContext();
    return current == null ? null : current.info;
  }

  /** The loaded profile, whose settings (such as the proxy) the requests use. */
  public UserProfile getConfiguration()
  {
    return getUserProfile();
  }

  /** The backup server of the loaded profile (null without one). */
  public com.ixdaria.obx.cxp.cloud.ServerSettings getEndpoint()
  {
    UserProfile profile = getUserProfile();
    return profile == null ? null : profile.getServerSettings();
  }

  /** The proxy settings of the loaded profile, through which the destinations are reached (null without one). */
  public com.ixdaria.obx.cxp.cloud.ProxySettings getOptions()
  {
    UserProfile profile = getUserProfile();
    return profile == null ? null : profile.getProxySettings();
  }

  /** The profile's proxy settings (as getOptions). */
  public com.ixdaria.obx.cxp.cloud.ProxySettings getProxySettings()
  {
    return getOptions();
  }

  /** The profile's proxy settings (as getOptions). */
  public com.ixdaria.obx.cxp.cloud.ProxySettings getProxyInfo()
  {
    return getOptions();
  }

  public String getWorkingDir()
  {
    return workingDir;
  }

  /** The Microsoft cloud the Office 365 accounts are in (setting com.ixdaria.afc.cloud.office365.environment). */
  public String getCloudEnvironment()
  {
    return System.getProperty("com.ixdaria.afc.cloud.office365.environment", "Global");
  }

  /** The user profile the project has loaded (null without one). */
  public UserProfile getUserProfile()
  {
    return info == null ? null : info.getUserProfile();
  }

  /**
   * The user's profile, for the given reason (a user name, or a cause such as "USER_LOGIN"): the
   * loaded one when useLoaded is set and one is loaded, else read again from the settings file
   * when reread is set. The project holds one profile. For a login (a reason given), the profile's
   * backup server checks the login and password the profile holds (ProfileManager, the desktop
   * sign-in, which saves them when accepted); a refused login is not valid and leaves the profile
   * read again from the settings file. Otherwise a login is valid once a profile is loaded.
   */
  public UserProfile loadUserProfile(String name, boolean useLoaded, boolean reread) throws IOException, org.xml.sax.SAXException
  {
    if (info == null)
    {
      return null;
    }
    // reread forces a reload only when no name is given and useLoaded is false, while a missing
    // profile is always loaded. Example: name "alice", useLoaded false, reread true keeps the
    // profile already loaded.
    if ((reread && !useLoaded && name == null) || info.getUserProfile() == null)
    {
      info.reload();
    }
    UserProfile profile = info.getUserProfile();
    // Set on every call, so an earlier refusal does not linger once a profile is present.
    loginValid = profile != null;
    if (loginValid && name != null)
    {
      try
      {
        // Only an authentication failure is handled here; any other exception propagates to the
        // caller.
        com.ixdaria.alrero.ui.ProfileManager.login(profile.getLoginName(), profile.getPassword());
      }
      catch (com.ixdaria.alrero.AuthenticationException e)
      {
        loginValid = false;
        // On refusal the profile is read again from the settings file, and that copy is returned
        // with loginValid false.
        info.reload();
        profile = info.getUserProfile();
      }
    }
    return profile;
  }

  private com.ixdaria.obx.util.integritycheck.IntegrityCheckManager integrityCheckManager;

  /** The data integrity check of the screens, one a project. */
  public synchronized com.ixdaria.obx.util.integritycheck.IntegrityCheckManager getIntegrityCheckManager()
  {
    // Created on first use and kept for the life of this instance; the method lock means
    // concurrent callers share one manager.
    if (integrityCheckManager == null)
    {
      integrityCheckManager = new com.ixdaria.obx.util.integritycheck.IntegrityCheckManager(info);
    }
    return integrityCheckManager;
  }

  /** Where the screens' jobs log besides their own logs: the user's system log. */
  public LogManager getLoggerSettings()
  {
    return info.getLogManager();
  }

  private boolean loginValid = false;

  /** A new login starts: the last one counts no more until the profile is loaded again. */
  public void resetForNewLogin()
  {
    loginValid = false;
  }

  public boolean isLoginValid()
  {
    return loginValid;
  }

  /**
   * The settings just made (server, login, proxy) are the loaded profile's, where the login reads
   * them; they are written once the backup server accepts the login, not before.
   */
  public void applySettings() throws IOException
  {
  }

  /** The user profile the project has loaded (null without one). */
  public UserProfile getProfile()
  {
    return getUserProfile();
  }

  /** The user home's folder of settings and logs. */
  public java.io.File getSettingHome()
  {
    return info.getHomeDir();
  }

  /** The licence is checked before each job of the screens; nothing turns the check off. */
  public boolean isLicenseCheckEnabled()
  {
    return true;
  }

  /** True when the licence of the installation is confirmed (the licence server accepts it). */
  public boolean isLicensed()
  {
    try
    {
      // Any failure while fetching or reading the licence counts as unlicensed instead of
      // propagating.
      return !getLicenseManager().getLicense(false, false).isInactive();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public LicenseManager getLicenseManager() throws ScheduleException
  {
    try
    {
      return info.getLicenseManager();
    }
    catch (LicenseException e)
    {
      // Rewraps the licence error with its message and cause kept, so callers handle
      // ScheduleException only.
      throw new ScheduleException(e.getMessage(), e);
    }
  }

  /** The policies decide the password and destination settings when the profile holds any. */
  public boolean isPolicyEnabled()
  {
    // Enabled exactly when the profile holds a PolicyList sub key; having no profile gives false.
    return getPolicyList(false) != null;
  }

  /** A managed account: policies of the backup server govern the profile. */
  public boolean isManaged()
  {
    return isPolicyEnabled();
  }

  /** This computer as the screens' jobs name it. */
  public ClientInfo getClientInfo()
  {
    // Returns a new holder on each call; its name comes from the cached computer name.
    return new ClientInfo();
  }

  public static final class ClientInfo
  {
    public String getClientName()
    {
      return getComputerName();
    }
  }

  /**
   * The policies that apply to the user (the profile's PolicyList key), or null when it has none.
   * The profile keeps no separate default policies, so includeDefault gives the same list.
   */
  public PolicyList getPolicyList(boolean includeDefault)
  {
    UserProfile profile = getUserProfile();
    com.ixdaria.afc.cxp.Key list = profile == null ? null : profile.getSubKey(PolicyList.class.getName());
    // A sub key of any other type is treated as having no policies.
    return list instanceof PolicyList ? (PolicyList) list : null;
  }

  /** A partner's edition (setting com.alrero.backup.branded): its destinations take the destination policy's names. */
  public boolean isBranded()
  {
    return Boolean.getBoolean("com.alrero.backup.branded");
  }

  /**
   * Keeps insertion order and drops duplicates, so each folder appears once, in the order it was
   * first met.
   */
  private final java.util.Set<String> localDestinationPaths = new java.util.LinkedHashSet<String>();

  /** The local destination folders a test of a destination met (when GlobalConfig.trackLocalPaths). */
  public void addLocalDestinationPath(String path)
  {
    localDestinationPaths.add(path);
  }

  /**
   * The manager of a destination tested for a set that may not be saved yet: with useSetCache and a
   * saved set, the set's cache folder; else the user's temp folder.
   */
  public com.ixdaria.afc.cloud.CloudManager createCloudManager(com.ixdaria.obx.cxp.cloud.BackupSet backupSet, com.ixdaria.afc.cloud.IAccessInfo accessInfo,
    com.ixdaria.obx.cxp.cloud.AbstractDestination destination, com.ixdaria.afc.cloud.CloudSettings settings, boolean useSetCache) throws com.ixdaria.afc.bfs.cloud.CloudException
  {
    // The set's own cache is used only when useSetCache is set and the set is a saved set type;
    // anything else goes to the temp folder.
    if (useSetCache && backupSet instanceof com.ixdaria.obc.core.profile.BackupSetType)
    {
      return info.getCloudManager((com.ixdaria.obc.core.profile.BackupSetType) backupSet, accessInfo, destination, settings);
    }
    // The temp folder is created first because the new manager works in it; backupSet must be
    // non-null here because its bandwidth settings are read.
    info.getTempDir().mkdirs();
    return com.ixdaria.afc.cloud.CloudManager.createCloudManager(accessInfo, info.getTempDir(), settings,
      BackupUtil.buildBandwidthConfig(backupSet.getBandwidthControlSettings()));
  }
}
