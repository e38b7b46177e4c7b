/*
 * Holds the per-installation context of the backup client: the app home, the setting home with its
 * config, log, temp and ipc layout, the user profile, and lazily built managers for licensing,
 * buying, updates, reports and logging. The constructor resolves the app home and loads custom
 * info and the configuration ini. initProfile then picks the shared product constant, settles the
 * setting home, creates the folders and loads the profile, and only after that is the instance
 * registered. Class loading probes a Windows, Mac or other platform helper into static fields,
 * which location lookup, common-folder mapping and folder permission calls consult; a later static
 * block builds the web constant from the resulting location ID. Cloud managers and remote
 * databases are built over a working folder that is created and probed for writability first, and
 * their checked failures are rethrown unchecked.
 */
package com.ixdaria.obc.core;

import com.ixdaria.afc.cloud.AuthenticationException;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.InvalidCredentialException;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.db.bdb.DatabaseException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.ComputerInfo;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.LocationUtil;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.ani.fsutil.FileSystemStat;
import com.ixdaria.ani.util.nix.NixUtil;
import com.ixdaria.obc.core.bset.file.RemoteBdb;
import com.ixdaria.obc.core.bset.file.BsetFileHelper;
import com.ixdaria.obc.core.profile.BackupSetLoader;
import com.ixdaria.obc.core.profile.CbfUserProfile;
import com.ixdaria.obc.core.profile.ConfigurationIniFile;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.util.integritycheck.IntegrityCheckManager;
import com.ixdaria.obc.util.survey.SurveyManager;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.alrero.backup.BackupTypeInfo;
import com.alrero.backup.BackupOptions;
import com.alrero.backup.BandwidthUtil;
import com.alrero.backup.LanguageUtil;
import com.alrero.backup.VMwareException;
import com.alrero.backup.VMwareDefaults;
import com.alrero.backup.VMwareVersion;
import com.alrero.backup.BackupSetFinder;
import com.alrero.backup.BuyManager;
import com.alrero.backup.LicenseException;
import com.alrero.backup.LicenseManager;
import com.alrero.backup.JobManager;
import com.alrero.backup.LogConfig;
import com.alrero.backup.LogOption;
import com.alrero.backup.LicenseInfo;
import com.alrero.backup.LicenseFileNames;
import com.alrero.backup.LicenseCheckException;
import com.alrero.backup.WorkingDirCleaner;
import com.alrero.backup.SpaceFreeUpManager;
import com.alrero.backup.UpdateManager;
import com.alrero.backup.ReminderManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.TimeZone;

import org.xml.sax.SAXException;

public class ProjectInfo
{
	/**
	 * One helper instance shared by every ProjectInfo, created when the class loads.
	 */
	public static final BsetFileHelper bsetFileHelper = new BsetFileHelper();

	/**
	 * Profile source and three arguments kept only to be handed to CbfUserProfile when
	 * BackupOptions.isCbf is set; the non-cbf path never reads them.
	 */
	private URL profileUrl        = null;
	private String profileArg1    = null;
	private String profileArg2    = null;
	private String profileArg3    = null;

	private String appHomePath    = null;

	private ConfigurationIniFile configurationIniFile;
	private CustomInfo customInfo;

	/**
	 * Caller-supplied setting home; null or empty makes initProfile compute the default under
	 * user.home. settingHomePath holds the resolved path that every config, log, temp and ipc path
	 * is built from.
	 */
	private String settingHomeOverride = null;
	private String settingHomePath     = null;
	private UserProfile profile;

	/**
	 * Static, so all instances share it and the last one to run initProfile decides its value;
	 * getDefaultSettingHome, isCBP and getConstant all read it.
	 */
	private static ProductConstant constant = null;

	/**
	 * Cached collaborators, each created on first use by its getter and then reused; buyManager
	 * and updateManager are also rebuilt when the license identity changes.
	 */
	private BackupSetLoader backupSetLoader = null;
	private JobManager systemLogger         = null;
	private BuyManager buyManager           = null;
	private IntegrityCheckManager integrityCheckManager = null;
	private LicenseManager licenseManager   = null;
	private ReminderManager reminderManager = null;
	private WorkingDirCleaner reportManager = null;
	/**
	 * Guards the lazy creation in getReportManager so concurrent callers receive one
	 * WorkingDirCleaner; the other lazy getters do not take this lock.
	 */
	private Object reportLock               = new Object();
	private SpaceFreeUpManager spaceFreeUpManager;
	private UpdateManager updateManager     = null;
	private boolean verboseMode             = false;

	/**
	 * Platform helpers filled once by the static initializer below; each stays null when its
	 * platform does not match, its library is unavailable, or initialization threw, and callers
	 * test for null to choose behavior.
	 */
	private static MacUtil macUtil = null;
    private static NixUtil nixUtil = null;
	private static FileSystemStat fileSystemStat = null;
	private static WindowsUtil windowsUtil = null;

	/**
	 * Runs at class load, before any constructor. Exactly one of the three platform branches runs,
	 * and any failure is swallowed (printed only when debug logging is on), leaving the helpers
	 * null.
	 */
	static
	{
		new GeneralEvent();
		try
		{
			fileSystemStat = FileSystemStat.getInstance();
			if (BackupOptions.isWindows)
			{
				if (WindowsUtil.available)
				{
					windowsUtil = new WindowsUtil();
				}
			}
			else if (BackupOptions.isMac)
			{
				System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
				if (MacUtil.available)
				{
					macUtil = new MacUtil();
				}
			}
            else
            {
                nixUtil = NixUtil.getInstance();
            }
		}
		catch (Throwable t)
		{
			if (DebugLogger.enabled)
			{
				t.printStackTrace();
			}
		}
	}

    /**
     * Assigned by the static block near the end of the class. Static initializers run in textual
     * order, so this null initializer runs first and the later assignment sticks; that later block
     * also relies on the helpers already probed above.
     */
    private static WebConstant webConstant = null;

    /**
     * The shorter constructors fill defaults: no setting home override, no profile URL or
     * arguments, and verbose mode off unless given.
     */
    public ProjectInfo(String appHome)
        throws IOException, SAXException {
      this(appHome,false);
    }

    public ProjectInfo(String appHome, boolean isVerboseMode)
        throws IOException, SAXException {
      this(appHome,null,isVerboseMode);
	}

    public ProjectInfo(String appHome, String settingHome)
        throws IOException, SAXException {
      this(appHome,settingHome,false);
    }

    public ProjectInfo(String appHome, String settingHome, boolean isVerboseMode)
        throws IOException, SAXException {
      this(appHome,settingHome,null,null,null,null,isVerboseMode);
    }

	public ProjectInfo(String appHome, URL url, String modName, String configName, String profileName)
		throws IOException, SAXException
  {
	    this(appHome,null,url,modName,configName,profileName,false);
	}

	public ProjectInfo(String appHome, String settingHome, URL url, String modName, String configName, String profileName, boolean isVerboseMode)
		throws IOException, SAXException
	{
		// Stored in canonical form, so getAppHome and every path derived from it, such as
		// config.ini and the common app folder, start from a resolved path.
		File appHomeFile = new File(appHome);
		this.appHomePath = appHomeFile.getCanonicalPath();

    settingHomeOverride = settingHome;
		this.verboseMode = isVerboseMode;

		profileUrl = url;
		profileArg1 = modName;
		profileArg2 = configName;
		profileArg3 = profileName;

    // Both customInfo and configurationIniFile must be set before initProfile, which reads the
    // product name from the ini. The cbf build uses a default CustomInfo and a named ini instead
    // of files under the app home.
    if (BackupOptions.isCbf)
	  {
	    this.customInfo = new CustomInfo();
	    this.configurationIniFile = new ConfigurationIniFile("cbf");
	  }
	  else
    {
	    File customXmlFile = new File(appHomeFile, "custom.xml");
	    this.customInfo = new CustomInfo(customXmlFile);
	    File configurationIniFile = getDefaultConfiginiFile(this.getAppHome());
	    this.configurationIniFile = new ConfigurationIniFile(configurationIniFile);
	  }

		initProfile();

		// Registration happens only after initProfile succeeds; if it throws, the instance is
		// never registered.
		ProjectRegistry.register(this);
	}

	/**
	 * Returns -1 for no location, both when the time zone fallback is turned off and when any
	 * lookup throws; the Windows helper is tried before the Mac helper.
	 */
	public static int getLocationID()
	{
        try
        {
            if (windowsUtil != null)
            {
                return windowsUtil.getLocationID();
            }
            else if (macUtil != null)
            {
                // The Mac helper yields a location code, which LocationUtil maps to the numeric ID
                // returned.
                String locationCode = macUtil.getLocationCode();
                int id = LocationUtil.codeToId(locationCode);
                return id;
            }
            else
            {
                // other platforms derive the location from the time zone, when enabled
                if (BackupOptions.useTimeZoneLocation)
                {
                    return LocationUtil.idFromTimeZone(TimeZone.getDefault().getID());
                }
                else
                {
                    return -1;
                }
            }
        }
        catch (Throwable t)
        {
            if (DebugLogger.enabled)
            {
                t.printStackTrace();
            }
        }

		return -1;
	}

	/**
	 * Returns <appHome>/home.txt, or null for a null app home. Callers that want the shared copy
	 * pass the result of getCommonAppFolder first.
	 */
	public static final File getHomeFile(File appHome)
	{
		if (appHome != null)
		{
			return new File(appHome, "home.txt");
		}
		else
		{
			return null;
		}
	}

    /**
     * On Windows with the helper loaded, maps the app home to a folder with the same last name
     * under the shared application data path; for example, C:\Apps\Client becomes <shared data
     * path>\Client. An empty path from the helper, or any other platform, returns appHome
     * unchanged.
     */
    public static File getCommonAppFolder(File appHome)
    {
    	if (windowsUtil != null)
    	{
    		// 35 = CSIDL_COMMON_APPDATA
    		String commonAppDataPath = windowsUtil.getSHfolderPath((short) 35);
    		if (!"".equals(commonAppDataPath))
    		{
    			String folderName = appHome.getName();
    			return new File(commonAppDataPath + File.separator + folderName);
    		}
    	}
    	return appHome;
    }

	/**
	 * Reads home.txt from the common app folder, dropping exact duplicate lines while keeping
	 * first-seen order, so lines A, B, A yield [A, B]. A missing file is created empty and an
	 * empty list returned; a null app home ends in a NullPointerException.
	 */
	public static ArrayList<String> readHomeTextFile(File appHomePath) throws IOException
  {
  	File appHome = getCommonAppFolder(appHomePath);
		File homeFile = getHomeFile(appHome);
    BufferedReader br = null;
		ArrayList<String> list = new ArrayList<String>();

		if (!homeFile.exists())
		{
			homeFile.createNewFile();
			return list;
		}

		br = new BufferedReader(new FileReader(homeFile.getAbsolutePath()));
		String line;

		try
		{
			while ((line = br.readLine()) != null)
			{
				if (!list.contains(line))
				{
					list.add(line);
				}
			}
		}
		finally
		{
			// Closed in finally so the file handle is released even when a read fails.
			br.close();
		}

		return list;
	}

  /**
   * Overwrites home.txt in the same common app folder readHomeTextFile uses, writing each entry
   * followed by ProductConstant.lineSeparator; an empty list leaves an empty file.
   */
  public static void writeHomeTextFile(ArrayList<String> list, File appHomePath)
      throws FileNotFoundException
  {
  	File appHome = getCommonAppFolder(appHomePath);
    File homeFile = getHomeFile(appHome);
    StringBuffer sb = new StringBuffer(200);

    for (String settingPath : list)
    {
      sb.append(settingPath + ProductConstant.lineSeparator);
    }

    FileOutputStream fileOut = new FileOutputStream(homeFile.getAbsolutePath());
    PrintStream out = new PrintStream(fileOut);
    try
    {
      out.print(sb);
    }
    finally
    {
      out.close();
    }
  }

	/**
	 * Order matters: the product constant must be chosen first because getDefaultSettingHome reads
	 * it, and settingHomePath must be settled before createHomeFolders and getProfileFile, which
	 * build on getSettingHome.
	 */
	private void initProfile() throws IOException, SAXException
	{
		String productName = this.configurationIniFile.getProductName();
		// Any product name other than cbp or cbl, including null, gets DefaultConstant.
		if ("cbp".equals(productName))
    {
		    this.constant = new CbpConstant();
	  }
	  else if ("cbl".equals(productName))
	  {
		  this.constant = new CblConstant();
	  }
	  else
	  {
	    this.constant = new DefaultConstant();
	  }

	  String settingHomeStr = settingHomeOverride;
	  // Default path: canonicalized and created when missing; if creation still leaves no folder,
	  // the app home is used instead, so this branch never leaves settingHomePath unset.
	  if (settingHomeStr == null || "".equals(settingHomeStr))
    {
	    settingHomeStr = getDefaultSettingHome();
	    File home = new File(settingHomeStr).getCanonicalFile();
	    settingHomePath = home.getAbsolutePath();
	    if (!home.exists())
	    {
		    PathUtil.createFolder(home, true);
		    // Applied only to a folder created here; setFolderChildInherit does anything only when
		    // the Mac helper is loaded.
		    setFolderChildInherit(home.getAbsolutePath());

		    if (!home.exists())
		    {
	        settingHomePath = this.appHomePath;
		    }
	    }
	  }
	  else
	  {
	    // An explicit override is taken as given, without canonicalizing; it is passed on to
	    // createHomeFolders next.
	    settingHomePath = settingHomeStr;
	  }

		createHomeFolders();

		File profileFile = this.getProfileFile();
		// Only the non-cbf profile pushes its language into LanguageUtil at load; the cbf profile
		// receives the stored URL and arguments instead.
		if (BackupOptions.isCbf)
    {
		  this.profile = new CbfUserProfile(this, profileFile, this.profileUrl, this.profileArg1, this.profileArg2, this.profileArg3);
		}
		else
		{
		  this.profile = new UserProfile(this, profileFile);
		  LanguageUtil.setLanguage(this.profile.getLanguage());
		}
	}

	/**
	 * Keeps the in-memory language across a reload from disk. It is read before load overwrites
	 * it, restored, then saved so the file matches; swapping the first two steps would keep the
	 * disk value instead.
	 */
	public void reloadProfile() throws IOException, SAXException
	{
		String language = this.profile.getLanguage();
		this.profile.load();
		this.profile.setLanguage(language);
		this.profile.save();
	}

	/**
	 * Creates both the setting home and app home folders; synchronized on this instance.
	 */
	private synchronized void createHomeFolders()
	{
		File home = getSettingHome();
		File app = getAppHome();

		DirectoryCreator.create(home);
		DirectoryCreator.create(app);
	}

	public boolean isEnabledRunningConcurrentJob() {
		return false;
	}

	public FileSystemStat getFileSystemStatUtil()
	{
		return ProjectInfo.fileSystemStat;
	}

	public static WindowsUtil getWindowsUtil()
  {
    return ProjectInfo.windowsUtil;
  }

	public static MacUtil getMacUtil()
  {
    return ProjectInfo.macUtil;
  }

  public static NixUtil getNixUtil()
  {
    return ProjectInfo.nixUtil;
  }

  /**
   * Builds <user.home>/.<product name>; for example, user.home /home/user and product name abc
   * give /home/user/.abc. Needs the product constant, which initProfile sets just before calling
   * this.
   */
  public String getDefaultSettingHome()
	{
		String userHome = System.getProperty("user.home");
		String productName = this.constant.getProductName();
		String settingHome = userHome + File.separator + "." + productName;
		return settingHome;
	}

	public static ObcRes getResource()
   {
     return ObcRes.instance;
   }

  private static final File toFileOrNull(String path)
	{
	  if (path != null)
	  {
		  return new File(path);
	  }
	  else
	  {
		  return null;
	  }
	}

	public final File getAppHome()
	{
		return toFileOrNull(this.appHomePath);
	}

	public final File getSettingHome()
	{
	  return new File(this.settingHomePath);
	}

	/**
	 * Instance form of getHomeFile that applies the common app folder mapping, matching the folder
	 * readHomeTextFile and writeHomeTextFile use.
	 */
	public final File getHomeFile()
	{
		File appHome = ProjectInfo.getCommonAppFolder(getAppHome());
		return getHomeFile(appHome);
	}

	/**
	 * Config folder under the setting home; settings.sys, BsList.ini, the license file,
	 * Language.ini and the reminder ini files all live here.
	 */
	public final File getConfigHome()
	{
		return new File(this.getSettingHome(), "config");
	}

	public final File getProfileFile()
	{
		return new File(getConfigHome(), "settings.sys");
	}

	public final File getBackupSetListFile()
	{
		return new File(this.getConfigHome(), "BsList.ini");
	}

	public final File getLicenseFile()
	{
		return new File(getConfigHome(), LicenseFileNames.licenseFile);
	}

  public final File getLogHome()
  {
    return new File(getSettingHome(), "log");
  }

  public final File getBackupSetLogHome(String id)
  {
  	File logHome = getLogHome();
    return new File(logHome, id);
  }

	public final UserProfile getProfile()
	{
		return profile;
	}

	public final CustomInfo getCustomInfo()
	{
		return customInfo;
	}

	/**
	 * Builds <setting home>/ipc/RestoreSet/<name>; nothing is created here, and
	 * getDecryptListingFile does the same under DecryptSet.
	 */
	public final File getRestoreListingFile(String name)
	{
		File settingHome = this.getSettingHome();
    File ipcHome = new File(settingHome, "ipc");

		File restoreListDir = new File(ipcHome, "RestoreSet");
    return new File(restoreListDir, name);
	}

  public final File getDecryptListingFile(String name)
  {
    File settingHome = this.getSettingHome();
    File ipcHome = new File(settingHome, "ipc");

    File decryptListDir = new File(ipcHome, "DecryptSet");
    return new File(decryptListDir, name);
  }


	/**
	 * Resolves config.ini under the canonical app home; throws IOException if canonicalization
	 * fails, and a null app file fails on the first call.
	 */
	public static final File getDefaultConfiginiFile(File appFile) throws IOException
	{
				  String appHomePath = appFile.getCanonicalPath();
				  File configFile = new File(appHomePath, "config.ini");

    return configFile;

	}

  public final ConfigurationIniFile getConfigurationIniFile()
  {
    return this.configurationIniFile;
  }

	public static ProductConstant getConstant()
	{
		return constant;
	}

	public boolean isForceImpersonation()
	{
		return this.customInfo.isForceImpersonation();
	}

	/**
	 * Reads the shared static constant, so the answer reflects the last instance to run
	 * initProfile.
	 */
	public boolean isCBP()
	{
		return "cbp".equals(constant.getProductName());
	}

	public String getLanguage()
	{
		return getProfile().getLanguage();
	}

	/**
	 * Re-runs full initialization: re-picks the constant, re-resolves the setting home, and
	 * replaces the profile object, unlike reloadProfile, which reloads the existing one. Managers
	 * already cached keep the profile they were given when built.
	 */
	public void reload() throws IOException, SAXException
	{
		initProfile();
	}

	/**
	 * Only builds the temp folder path; nothing is created.
	 */
	public File getTmpDir()
	{
		File settingHome = getSettingHome();
		File tempHome = new File(settingHome, "temp");

		return tempHome;
	}

	/**
	 * The loader comes from BackupSetFinder on the first call and is reused. A null set is
	 * returned as is; any other set is returned as a clone of the loader's object.
	 */
	public BackupSet getDefaultBackupSet(String type)
	{
		if (backupSetLoader == null)
		{
			backupSetLoader = new BackupSetFinder(this).getLoader();
		}
		BackupSet bset = backupSetLoader.getBackupSet(type);
		if (bset != null)
		{
			// For VMware sets, empty connection fields are filled with per-version defaults from
			// VMwareDefaults arrays indexed by the version's ordinal, so those arrays must follow
			// VMwareVersion declaration order.
			if ("VMware Virtualization".equals(type) && bset != null && "VMware Virtualization".equals(bset.getType()))
			{
				VMwareVersion bsV = null;
				int verIdx = 0;
				String app = bset.getApplicationVersion();
				String user = bset.getVMwareUsername();
				String port = bset.getVMwarePort();
				String sshPort = bset.getVMwareSSHPort();
				// No stored version: the first default version is assigned, and user, port and SSH
				// port are treated as empty so all index 0 defaults apply, even over stored
				// values.
				if ("".equals(app))
				{
					bset.setApplicationVersion(VMwareDefaults.versions[verIdx].getName());
					user = "";
					port = "";
					sshPort = "";
				}
				else
				{
					try
					{
						bsV = VMwareVersion.fromName(app);
						verIdx = bsV.ordinal();
					}
					catch (VMwareException e)
					{
						// An unrecognized version name skips defaulting and returns the set as
						// loaded.
						return bset.clone();
					}
				}

				// Defaults are written onto the loader's own object before cloning, so later calls
				// see them already filled. Username and SSH port are filled only for versions
				// flagged as using them, and the SSH default is 22.
				if (VMwareDefaults.usesUsername[verIdx] && "".equals(user))
				{
					bset.setVMwareUsername(VMwareDefaults.defaultUsernames[verIdx]);
				}
				if ("".equals(port))
				{
					bset.setVMwarePort(VMwareDefaults.defaultPorts[verIdx]);
				}
				if (VMwareDefaults.usesSshPort[verIdx] && "".equals(sshPort))
				{
					bset.setVMwareSSHPort(Integer.toString(22));
				}
			}

			return bset.clone();
		}
		else
		{
			return bset;
		}
	}

  public BackupTypeInfo[] getSupportLanguages(boolean isNativeName)
  {
    String langName = this.getLanguage();
    CustomInfo tempCustInfo = this.getCustomInfo();
    return getSupportLanguages(isNativeName, langName, tempCustInfo);
  }

  /**
   * English comes first and is listed when it is the current language or not hidden. Each other
   * entry is skipped only when it is not the current language and its hide flag is set, so the
   * current language always appears; for example, langName zh_TW with traditional Chinese hidden
   * still lists zh_TW. A null custInfo yields an empty array.
   */
  public static BackupTypeInfo[] getSupportLanguages(boolean isNativeName, String langName, CustomInfo custInfo)
  {
    ArrayList<BackupTypeInfo> arrBS = new ArrayList<BackupTypeInfo>();

    if (custInfo != null)
    {
      String language = "en";
      if (language.equals(langName) || !custInfo.isHideEnglish())
      {
        String label = (isNativeName)? LanguageUtil.getLanguageNativeName(language) : LanguageUtil.getLanguageName(language);
        arrBS.add(new BackupTypeInfo(language, label));
      }

      String[] languages = { "en", "zh_CN", "zh_TW"};

      for (String language1 : languages)
      {

        // English was already handled above, so skipping it here keeps it from being listed twice.
        if ("en".equals(language1))
        {
          continue;
        }

        if (!language1.equals(langName))
        {
          if (("bg".equals(language1) && custInfo.isHideBulgarian()) || ("ca".equals(language1) && custInfo.isHideCatalan())
              || ("cs".equals(language1) && custInfo.isHideCzech()) || ("da".equals(language1) && custInfo.isHideDanish())
              || ("de".equals(language1) && custInfo.isHideGerman()) || ("el".equals(language1) && custInfo.isHideGreek())
              || ("es".equals(language1) && custInfo.isHideSpanish()) || ("eu".equals(language1) && custInfo.isHideBasque())
              || ("fi".equals(language1) && custInfo.isHideFinnish()) || ("fr".equals(language1) && custInfo.isHideFrench())
              || ("iw".equals(language1) && custInfo.isHideHebrew() && custInfo.isHideHebrewVariant()) || ("hu".equals(language1) && custInfo.isHideHungarian())
              || ("is".equals(language1) && custInfo.isHideIcelandic()) || ("it".equals(language1) && custInfo.isHideItalian())
              || ("ja".equals(language1) && custInfo.isHideJapanese()) || ("ko".equals(language1) && custInfo.isHideKorean())
              || ("lt".equals(language1) && custInfo.isHideLithuanian()) || ("nl".equals(language1) && custInfo.isHideDutch())
              || ("no".equals(language1) && custInfo.isHideNorwegian()) || ("pl".equals(language1) && custInfo.isHidePolish())
              || ("pt_BR".equals(language1) && custInfo.isHidePortugueseBrazil()) || ("pt_PT".equals(language1) && custInfo.isHidePortuguesePortugal())
              || ("ro".equals(language1) && custInfo.isHideRomanian()) || ("ru".equals(language1) && custInfo.isHideRussian())
              || ("sl".equals(language1) && custInfo.isHideSlovenian()) || ("sv".equals(language1) && custInfo.isHideSwedish())
              || ("th_TH".equals(language1) && custInfo.isHideThai() && custInfo.isHideThaiVariant()) || ("tr".equals(language1) && custInfo.isHideTurkish())
              || ("uk".equals(language1) && custInfo.isHideUkrainian()) || ("zh_CN".equals(language1) && custInfo.isHideSimplifiedChinese())
              || ("zh_TW".equals(language1) && custInfo.isHideTraditionalChinese()))
          {
            continue;
          }
        }

        String label = (isNativeName)? LanguageUtil.getLanguageNativeName(language1) : LanguageUtil.getLanguageName(language1);
        arrBS.add(new BackupTypeInfo(language1, label));
      }
    }

    BackupTypeInfo[] arrDest = arrBS.toArray(new BackupTypeInfo[arrBS.size()]);
    return arrDest;
  }

	public String getProductName()
	{
		return getConfigurationIniFile().getProductName();
	}

	/**
	 * The working folder comes from the set's root plus its ID, adjusted for the destination by
	 * getRelativeTempFolder. It is created if needed and probed by creating and deleting a temp
	 * file. Any failure there becomes an IOException whose message names the root, and the outer
	 * catch rethrows it through sneakyThrow so the checked exception escapes without a throws
	 * clause.
	 */
	public String getWorkingDir(BackupSet bset, AbstractDestination dest)
	{
		try
		{
			String root = bset.getWorkingDir();
			String workingDir = bset.getRelativeTempFolder(dest, new File(root, bset.getID()).getAbsolutePath());
			File workingDirFile = new File(workingDir);
			try
			{
				if (!PathUtil.isDirectory(workingDirFile))
				{
					PathUtil.makeFolder(workingDirFile);
				}
				File tempFile = File.createTempFile("CheckWritable", "tmp", workingDirFile);
				tempFile.delete();
				return workingDir;
			}
			catch (Throwable e)
			{
				throw new IOException(ProjectInfo.getResource().getMessage("BS_TEMP_DIR_ERROR", root, e.getMessage()), e);
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Only local destinations have a top folder here, with backslashes turned into forward
	 * slashes: D:\bk\top becomes D:/bk/top. Every other access type yields an empty string.
	 */
	public String getCloudTopDir(IAccessInfo accessInfo)
	{
		String topDir = "";
		if (accessInfo instanceof LocalAccessInfo)
		{
			String dir = accessInfo.getTopDir();
			topDir = StringUtil.replace(dir, "\\", "/", Integer.MAX_VALUE, 2);
		}
		return topDir;
	}

	/**
	 * Resolves the working folder first, so the folder is created and probed before any connection
	 * is attempted.
	 */
	public CloudManager getCloudManager(BackupSet backupSet, IAccessInfo ai, AbstractDestination dest, CloudSettings settings)
	{
		return getCloudManager(backupSet, ai, dest, settings, getWorkingDir(backupSet, dest));
	}

	/**
	 * Both the backup set and the access info are required, and the manager is built over the
	 * working folder with bandwidth limits taken from the backup set. Authentication and
	 * credential failures become CloudException with a localized message naming the destination,
	 * or the access info's cloud name when dest is null.
	 */
	public CloudManager getCloudManager(BackupSet backupSet, IAccessInfo ai, AbstractDestination dest, CloudSettings settings, String workingDir)
	{
		try
		{
			try
			{
				CloudManager cloud = null;
				if (backupSet == null)
				{
					throw new RuntimeException("[ProjectInfo.getCloudManager] Backup set cannot be null.");
				}
				else
				{
					if (ai == null)
					{
						throw new RuntimeException("[ProjectInfo.getCloudManager] AccessInfo cannot be null.");
					}
					else
					{
						cloud = CloudManager.create(ai, new File(workingDir), settings,
								BandwidthUtil.fromSettings(backupSet.getBandwidthControlSettings()));
					}
				}
				return cloud;
			}
			catch (AuthenticationException e)
			{
				String cloudName = (dest == null)? ai.getCloudName() : dest.getName();
				Throwable temp = e;
				// The connect message uses the cause's text rather than the wrapper's.
				if (e instanceof AuthenticationException)
				{
					temp = e.getCause();
				}

				String msg = temp.getMessage();
				msg = getResource().getMessage("CLOUD_CONNECT_FAILED", cloudName, msg);
				throw new CloudException(msg);
			}
			catch (InvalidCredentialException ice)
			{
				// Login failures report only the cloud name, without the underlying message.
				String cloudName = (dest == null)? ai.getCloudName() : dest.getName();
				String msg = getResource().getMessage("CLOUD_LOGIN_FAILED", cloudName);
				throw new CloudException(msg);
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Convenience form: an empty ID, a start-download message built from two resource keys, a
	 * fresh event, and the working folder from getWorkingDir.
	 */
	public RemoteBdb getRemoteBDB(BackupSet bset, AbstractDestination dest, CloudSettings settings)
	{
		BackupSetEvent event = new BackupSetEvent();
		String msg = getResource()
				.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", getResource().getMessage("BS_START_DOWNLOAD_REMOTE_FILES"));
		return getRemoteBDB(bset, "", msg, event, dest, settings);
	}

	public RemoteBdb getRemoteBDB(BackupSet bset, String id, String message, BackupSetEvent event, AbstractDestination dest)
	{
		return getRemoteBDB(bset, id, message, event, dest, new CloudSettings());
	}

	public RemoteBdb getRemoteBDB(BackupSet bset, String id, String message, BackupSetEvent event, AbstractDestination dest,
			CloudSettings settings)
	{
		return getRemoteBDB(bset, id, message, event, dest, settings, getWorkingDir(bset, dest));
	}

	/**
	 * dest must not be null, since its ID is read to build RemoteBdb. A DatabaseException from
	 * init passes through unchanged; any other init failure is printed and wrapped in
	 * CloudException. Failures in the RemoteBdb constructor itself skip both handlers and reach
	 * sneakyThrow as is.
	 */
	public RemoteBdb getRemoteBDB(BackupSet bset, String id, String message, BackupSetEvent e, AbstractDestination dest,
			CloudSettings settings, String workingDir)
	{
		try
		{
			RemoteBdb rbdb = new RemoteBdb(bset, dest.getId(), workingDir, e, id, message, settings);
			try
			{
				rbdb.init();
				return rbdb;
			}
			catch (DatabaseException e1)
			{
				throw e1;
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				throw new CloudException("Failed to initialize RemoteBDB.Cloud. Error=" + t.getMessage(), t);
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Unlike readHomeTextFile, this reads home.txt directly under appHome without the common
	 * folder mapping and keeps duplicate lines. A missing file is created and gives an empty list.
	 * A null app home also gives an empty list, because the resulting exception is swallowed.
	 */
	public static ArrayList getAllUserHome(File appHome)
	{
		File home = getHomeFile(appHome);
		ArrayList<String> list = new ArrayList<String>();
		BufferedReader br = null;
		try
		{
			if (!home.exists())
			{
				home.createNewFile();
				return list;
			}
			br = new BufferedReader(new FileReader(home.getAbsolutePath()));
			String line;

			try
			{
				while ((line = br.readLine()) != null)
				{
					list.add(line);
				}
			}
			finally
			{
				br.close();
			}
		}
		catch (Exception e)
		{
			// ignored, returns what could be read
		}
		return list;
	}

	/**
	 * Three independent steps, each with its own catch, so a failure in one prints a message and
	 * the rest still run: home.txt, then BsList.ini, then the logout and offline reminder files.
	 */
	public void writeSettingFiles()
	{

		File appHome = this.getAppHome();
		try
		{
			// The canonical setting home is the value recorded in home.txt.
			String currentSettingdHome = this.getSettingHome().getCanonicalPath();

			ArrayList<String> list = readHomeTextFile(appHome);
			String settingPath;

			// Removes every entry that matches the current home (matchesPath also receives whether
			// the platform is Windows), then appends the current home so it ends up last. The
			// index advances only when nothing was removed, so adjacent matches are not skipped:
			// [A, cur, cur, B] becomes [A, B], then [A, B, cur].
			for (int i = 0; i < list.size();)
			{
				settingPath = (String) list.get(i);
				if (StringUtil.matchesPath(settingPath, currentSettingdHome, BackupOptions.isWindows))
				{
					list.remove(i);
				}
				else
				{
					i++;
				}
			}

			list.add(currentSettingdHome);

			writeHomeTextFile(list, appHome);
		}
		catch (Exception e)
		{
			System.out.println("Cannot update \"home.txt\"");
		}

		// write BsList.ini
		File bsListFile = this.getBackupSetListFile();

		UserProfile profile = this.getProfile();
		ArrayList<BackupSet> list = profile.getBackupSets();

		try
		{
			// A null backup set list leaves BsList.ini untouched, while an empty list truncates
			// it; each line has the form id=name.
			if (list != null)
			{

				File parentDir = bsListFile.getParentFile();
				if (!parentDir.exists())
				{
					PathUtil.createFolder(parentDir, true);
				}
				BufferedWriter out = new BufferedWriter(new FileWriter(bsListFile));
				try
				{
					for (BackupSet bset : list)
					{
						String id = bset.getID();
						String title = bset.getName();
						out.write(id);
						out.write("=");
						out.write(title);
						out.newLine();
					}
				}
				finally
				{
					out.close();
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("Cannot update \"" + bsListFile.getAbsolutePath() + "\"");
		}

		writeLogoutReminderFile();
		writeOfflineReminderFile();
	}

	/**
	 * Rewrites LogoutBset.ini with one line id,logoutType,name for each set that shows the logout
	 * reminder on this computer; other sets are left out.
	 */
	private void writeLogoutReminderFile()
	{
		// write LogoutBset.ini
		File configHome = getConfigHome();
		String configHomePath = configHome.getAbsolutePath();
		File logoutFile = new File(configHomePath, "LogoutBset.ini");
		try
		{

			if (!logoutFile.exists())
			{
				File parentDir = logoutFile.getParentFile();
				if (!parentDir.exists())
				{
					PathUtil.createFolder(parentDir, true);
				}
				logoutFile.createNewFile();
			}

			UserProfile profile = getProfile();
			UserProfile.supportsRemoteRestore();

			ArrayList<BackupSet> list = profile.getBackupSets();

			BufferedWriter out = new BufferedWriter(new FileWriter(logoutFile));
			try
			{

				for (BackupSet bset : list)
				{
					if (bset.isShowLogoutBackupReminderOnThisComputer())
					{

						String id = bset.getID();
						String title = bset.getName();
						String logoutType = bset.getLogoutType();

						out.write(id);
						out.write(",");
						out.write(logoutType);
						out.write(",");
						out.write(title);
						out.newLine();
					}
				}
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			System.out.println("Cannot update \"" + logoutFile.getAbsolutePath() + "\"");
		}
	}

	/**
	 * Rewrites OfflineBset.ini with one line id,logoutType,interval,name for each set that shows
	 * the offline reminder on this computer.
	 */
	private void writeOfflineReminderFile()
	{
		// write OfflineBset.ini
		File configHome = getConfigHome();
		String configHomePath = configHome.getAbsolutePath();
		File offlineFile = new File(configHomePath, "OfflineBset.ini");
		try
		{

			if (!offlineFile.exists())
			{
				File parentDir = offlineFile.getParentFile();
				if (!parentDir.exists())
				{
					PathUtil.createFolder(parentDir, true);
				}
				offlineFile.createNewFile();
			}

			UserProfile profile = getProfile();
			UserProfile.supportsBackupSetCopy();

			ArrayList<BackupSet> list = profile.getBackupSets();
			BufferedWriter out = new BufferedWriter(new FileWriter(offlineFile));
			try
			{

				for (BackupSet bset : list)
				{
					if (bset.isShowOfflineBackupReminderOnThisComputer())
					{

						String id = bset.getID();
						String title = bset.getName();
						String logoutType = bset.getLogoutType();
						long hours = bset.getReminderSettings().getHours();
						long days = bset.getReminderSettings().getDays();
						// Total hours, then milliseconds: 1 day and 2 hours gives 2 + 24 = 26
						// hours, and 26 * 60 * 60 * 1000 = 93600000.
						long offline_s = hours + (days * 24);
						long offline_ms = offline_s * 60 * 60 * 1000;

						out.write(id);
						out.write(",");
						out.write(logoutType);
						out.write(",");
						out.write(Long.toString(offline_ms));
						out.write(",");
						out.write(title);
						out.newLine();
					}
				}
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			System.out.println("Cannot update \"" + offlineFile.getAbsolutePath() + "\"");
		}
	}

	/**
	 * A LicenseCheckException still carries license info, which is used as if the check had
	 * passed; null is returned only when no info exists at all. The cached BuyManager is rebuilt
	 * whenever the product ID or edition differs from the one it was made for.
	 */
	public BuyManager getBuyManager()
	{
		LicenseInfo licenseInfo = null;
		try
		{
			licenseInfo = this.getLicenseManager().getLicenseInfo();
		}
		catch (LicenseCheckException e)
		{
			licenseInfo = e.getLicenseInfo();
		}

		if (licenseInfo == null)
		{
			return null;
		}

		if (this.buyManager == null || !StringUtil.equalsSafe(licenseInfo.getProductId(), this.buyManager.getProductId()) ||
		    !StringUtil.equalsSafe(licenseInfo.getEdition(), this.buyManager.getEdition()))
		{
			ProxySettings ps = this.getProfile().getProxySettings();
			JobManager systemTracer = this.getSystemLogger();
			buyManager = new BuyManager(this.getProductName(), licenseInfo.getProductId(), licenseInfo.getEdition(), ps, systemTracer);
		}

		return this.buyManager;
	}

	public IntegrityCheckManager getIntegrityCheckManager()
	{
		if (this.integrityCheckManager == null)
		{
			WorkingDirCleaner reportManager = getReportManager();
			JobManager systemTracer = this.getSystemLogger();
			this.integrityCheckManager = new IntegrityCheckManager(reportManager, systemTracer);
		}
		return this.integrityCheckManager;
	}

	/**
	 * Built once from the buy file in the common app folder and the license file in the config
	 * folder, together with the profile current at that time.
	 */
	public LicenseManager getLicenseManager() throws LicenseException
	{
		if (this.licenseManager == null)
		{
			File buyFile = new File(getCommonAppFolder(this.getAppHome()), LicenseFileNames.buyFile);
			JobManager systemTracer = this.getSystemLogger();
			this.licenseManager = new LicenseManager(buyFile, this.getLicenseFile(), this.getProfile(), systemTracer, this.verboseMode);
		}
		return this.licenseManager;
	}

	public ReminderManager getReminderManager()
	{
		if (this.reminderManager == null)
		{
			JobManager systemTracer = this.getSystemLogger();
			this.reminderManager = new ReminderManager(systemTracer);
		}
		return this.reminderManager;
	}

	public WorkingDirCleaner getReportManager()
	{
		synchronized (this.reportLock)
		{
			if (this.reportManager == null)
			{
				JobManager systemTracer = this.getSystemLogger();
				this.reportManager = new WorkingDirCleaner(systemTracer);
			}
			return this.reportManager;
		}
	}

	/**
	 * Shares the report manager with the integrity check manager, so both work over one
	 * WorkingDirCleaner.
	 */
	public SpaceFreeUpManager getSpaceFreeUpManager()
	{
		if (this.spaceFreeUpManager == null)
		{
			WorkingDirCleaner reportManager = getReportManager();
			this.spaceFreeUpManager = new SpaceFreeUpManager(reportManager, this.getSystemLogger());
		}
		return this.spaceFreeUpManager;
	}

	/**
	 * Builds a new SurveyManager on every call, tagged TRIAL or PAID from the license; license
	 * errors propagate to the caller.
	 */
	public SurveyManager getSurveyManager() throws Throwable
	{
		LicenseManager licenseMgr = this.getLicenseManager();
		JobManager tracer = this.getSystemLogger();
		return new SurveyManager(licenseMgr.getLicenseKey(), licenseMgr.isTrial() ? "TRIAL" : "PAID", tracer, this.verboseMode);
	}

	/**
	 * Log files are rooted at the setting home. The level and category switches are read from the
	 * profile once, so later profile log changes do not reach the cached logger.
	 */
	public JobManager getSystemLogger()
	{
		if (this.systemLogger == null)
		{
			File logHome = this.getSettingHome();
			boolean isEnabled = this.getProfile().getLogConfig().isLogEnabled();
			ArrayList<LogOption> logType = getLogType();
			ArrayList<LogOption> logOption = getLogOption();
			LogConfig logConfig = new LogConfig(isEnabled, logType, logOption);
			this.systemLogger = new JobManager(logHome, logConfig);
		}
		return this.systemLogger;
	}

	/**
	 * Fixed order ERROR, WARN, INFO, each paired with its profile switch as read at call time.
	 */
	public ArrayList<LogOption> getLogType()
	{
		ArrayList<LogOption> log_list = new ArrayList<LogOption>();
		log_list.add(new LogOption("ERROR", this.getProfile().getLogConfig().isErrorEnabled()));
		log_list.add(new LogOption("WARN", this.getProfile().getLogConfig().isWarnEnabled()));
		log_list.add(new LogOption("INFO", this.getProfile().getLogConfig().isInfoEnabled()));
		return log_list;
	}

	public ArrayList<LogOption> getLogOption()
	{
		ArrayList<LogOption> opt_list = new ArrayList<LogOption>();
		opt_list.add(new LogOption("Profile", this.getProfile().getLogConfig().isProfileEnabled()));
		opt_list.add(new LogOption("Buy", this.getProfile().getLogConfig().isBuyEnabled()));
		opt_list.add(new LogOption("Utilities", this.getProfile().getLogConfig().isUtilitiesEnabled()));
		opt_list.add(new LogOption("Backup", this.getProfile().getLogConfig().isBackupEnabled()));
		opt_list.add(new LogOption("License", this.getProfile().getLogConfig().isLicenseEnabled()));
		opt_list.add(new LogOption("Login Logout", this.getProfile().getLogConfig().isLoginLogoutEnabled()));
		opt_list.add(new LogOption("Restore", this.getProfile().getLogConfig().isRestoreEnabled()));
		opt_list.add(new LogOption("Software Update", this.getProfile().getLogConfig().isSoftwareUpdateEnabled()));
		opt_list.add(new LogOption("Services", this.getProfile().getLogConfig().isServicesEnabled()));
		opt_list.add(new LogOption("Report", this.getProfile().getLogConfig().isReportEnabled()));
		return opt_list;
	}

	/**
	 * Same license fallback as getBuyManager, but only a product ID change rebuilds the cached
	 * manager. The manager receives aua/config.xml under the app home, the mapped home.txt, and
	 * the common app folder for reports.
	 */
	public UpdateManager getUpdateManager() throws LicenseCheckException
	{
		LicenseInfo licenseInfo = null;
		try
		{
			licenseInfo = this.getLicenseManager().getLicenseInfo();
		}
		catch (LicenseCheckException e)
		{
			licenseInfo = e.getLicenseInfo();
		}

		if (licenseInfo == null)
		{
			return null;
		}

		if (this.updateManager == null || !StringUtil.equalsSafe(licenseInfo.getProductId(), this.updateManager.getProductId()))
		{
			File configFile = new File(this.getAppHome() + File.separator + "aua" + File.separator + "config.xml");
			File homeFile = this.getHomeFile();
			ProxySettings proxySettings = this.getProfile().getProxySettings();
			JobManager systemTracer = this.getSystemLogger();
			File reportFolder = getCommonAppFolder(this.getAppHome());
			this.updateManager = new UpdateManager(proxySettings, systemTracer, licenseInfo.getProductId(), configFile, homeFile, reportFolder);
		}

		return this.updateManager;
	}

	public boolean isSupportedPlatform()
	{
	  return checkSupportedPlatform(this.configurationIniFile);
	}

	/**
	 * Reads config.ini from the given app home instead of this instance's loaded ini; a null app
	 * home fails in getDefaultConfiginiFile.
	 */
	public static boolean isSupportedPlatform(String appHome) throws IOException
	{
	  String currentHome = appHome;
	  File currentAppFile = ProjectInfo.toFileOrNull(currentHome);
	  File defaultConfiginiFile = ProjectInfo.getDefaultConfiginiFile(currentAppFile);

    ConfigurationIniFile configurationIniFile = new ConfigurationIniFile(defaultConfiginiFile);
    return checkSupportedPlatform(configurationIniFile);
	}

	/**
	 * Only a non-cbf Windows install whose product is not cbp, or whose ini is null, consults
	 * BackupOptions.supportedOnWindows; every other case counts as supported.
	 */
	private static boolean checkSupportedPlatform(ConfigurationIniFile configurationIniFile)
	{
	  if (!BackupOptions.isCbf && BackupOptions.isWindows &&
	      (configurationIniFile == null || !"cbp".equals(configurationIniFile.getProductName())))
	  {
	    return BackupOptions.supportedOnWindows;
	  }

	  return true;
	}

    static
    {
        // Needs the platform helpers, so this block must stay after the first static block.
        webConstant = new WebConstant(getLocationID());
    }

	public static WebConstant getWebConstant()
	{
		return webConstant;
	}

	/**
	 * Writes Language.ini next to settings.sys in the config folder, replacing any previous
	 * content with the single language line; if the config folder is missing, the write fails and
	 * only a message is printed.
	 */
	public void SaveSystemTrayLanguage(String mLanguage)
	{
		File profileFile = this.getProfileFile();
		String profilePath = profileFile.getParentFile().getAbsolutePath();
		File LanguageFile = new File(profilePath, "Language.ini");

		try
		{
			if (!LanguageFile.exists())
			{
				LanguageFile.createNewFile();
			}

			BufferedWriter out = new BufferedWriter(new FileWriter(LanguageFile));
			try
			{
				{
					out.write(mLanguage);
					out.newLine();
				}
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			System.out.println("Cannot update \"" + LanguageFile.getAbsolutePath() + "\"");
		}
	}

	/**
	 * Only the Mac helper changes anything; elsewhere, or without the helper, this reports success
	 * without doing anything.
	 */
	public boolean setFolderChildInherit(String path)
	{
		if (macUtil != null)
		{
			return macUtil.setFolderChildInherit(path);
		}
		return true;
	}

	/**
	 * The platform must qualify first; then JavaFX counts as present only if the JFXPanel class
	 * loads, and any error while loading it means not supported.
	 */
	public static boolean isJavaFXSupported() {
		if (!ProjectInfo.isJavaFXSupportedPlatform()) {
			return false;
		}
		try {
			Class<?> JFXPanelClass = Class.forName("javafx.embed.swing.JFXPanel");
			if (JFXPanelClass == null) {
				return false;
			}
		} catch (Throwable t) {
			return false;
		}
		return true;
	}

	/**
	 * Windows or the javaFXPlatform flag always qualify. A Mac needs a known, non-empty system
	 * model and must not be running on a virtualization platform. Any other platform does not
	 * qualify.
	 */
	public static boolean isJavaFXSupportedPlatform() {
		if (BackupOptions.isWindows || BackupOptions.javaFXPlatform) {
			return true;
		}
		else if (BackupOptions.isMac) {
			ComputerInfo computerInfo = ComputerInfo.getInstance();
			String systemModel = computerInfo.getSystemModel();
			if (systemModel == null || "".equals(systemModel) || computerInfo.isSystemRunOnVirtualizationPlatform()) {
				return false;
			}
			else {
				return true;
			}
		}
		else {
			return false;
		}
	}

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// At call sites T is inferred as RuntimeException, and the cast is erased at run time, so
		// the original throwable is thrown unchanged. The RuntimeException return type only lets
		// callers write throw sneakyThrow(t); the method never returns.
		throw (T) thrown;
	}
}
