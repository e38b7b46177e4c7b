package com.ixdaria.obc.core;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudConnectException;
import com.ixdaria.afc.cloud.CloudLoginException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.LocationHelper;
import com.ixdaria.afc.util.LocationUtil;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.ani.fsutil.FileSystemStat;
import com.ixdaria.ani.util.nix.NixUtil;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.LocalFileBfs;
import com.ixdaria.obc.core.profile.CbfProfile;
import com.ixdaria.obc.core.profile.CbhProfile;
import com.ixdaria.obc.core.profile.ProfileConfig;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.BackupUtil;
import com.alrero.backupcmd.BandwidthConfig;
import com.alrero.backupcmd.ForceJavaFlags;
import com.alrero.backupcmd.SchedulerIpcThread;
import com.alrero.backupcmd.LanguageSupport;
import com.alrero.backupcmd.LicenseManager;
import com.alrero.backupcmd.LogManager;
import com.alrero.backupcmd.RoutineJobParams;
import com.alrero.backupcmd.LogCategory;
import com.alrero.backupcmd.LicenseConstants;
import com.alrero.backupcmd.LicenseException;
import com.alrero.backupcmd.JobManager;
import com.alrero.backupcmd.ReminderReportService;
import com.alrero.backupcmd.SpaceFreeUpManager;
import com.alrero.backupcmd.SurveyJobHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;

public class ProjectInfo implements com.ixdaria.obcs.ProjectConstant
{
	public static final LocalFileBfs fileHelper = new LocalFileBfs();

	private URL serverUrl = null;
	private String serverName = null;
	private String loginName = null;
	private String loginPassword = null;
	private String canonicalHomePath = null;
	private String homeOverride = null;
	private boolean cloudMode;
	private boolean strictMode;
	private String homePath = null;
	private UserProfile profile;
	private CustomSettings customSettings;
	private ProfileConfig profileConfig;
	private com.ixdaria.alrero.SystemLogger systemLogger = null;
	/**
	 * Product edition, resolved from the location on initialization.
	 */
	private static Edition productType = null;
	private LogManager logManager = null;
	private LicenseManager licenseManager = null;
	private ReminderReportService serviceManager = null;
	private SpaceFreeUpManager scheduleManager;
	private JobManager jobManager = null;
	private SurveyJobHolder usageReporter = null;
	/**
	 * Guards only job manager creation.
	 */
	private Object lock = new Object();
	/**
	 * Fixed at class load from the location id detected then.
	 */
	private static final LicenseDomain licenseDomains;
	private SchedulerIpcThread bsetHome = null;

	/*
	 * Platform utilities, set up in the static initializer.
	 */
	private static FileSystemStat fileSystemStat = null;
	private static RegistryReader windowsUtil = null;
	private static LocationUtil locationUtil = null;
	private static NixUtil nixUtil = null;

	/**
	 * At most one of windowsUtil, locationUtil and nixUtil is set, chosen by platform. Any failure
	 * is swallowed, leaving the rest null so later lookups take their fallback paths.
	 */
	static
	{
		new GeneralEvent();

		try
		{
			fileSystemStat = FileSystemStat.getInstance();
			
			if (AppConfig.IS_WINDOWS)
			{
				if (RegistryReader.available)
				{
					windowsUtil = new RegistryReader();
				}
			}
			else if (AppConfig.IS_JAVA_ONLY_PLATFORM)
			{
			    System.setProperty("com.ixdaria.ani.fsutil.FolderIterator.javaOnly", "true");
			    
				if (LocationUtil.available)
				{
					locationUtil = new LocationUtil();
				}
			}
			else
			{
				nixUtil = NixUtil.getInstance();
			}
		}
		catch (Throwable e)
		{
			if (DebugLog.debugEnabled)
			{
				e.printStackTrace();
			}
		}

		// This must stay after the platform utilities are assigned, because getLocationId reads
		// them. Moved earlier, it would fall back to the time zone or to -1.
		licenseDomains = new LicenseDomain(getLocationId());
	}

	public ProjectInfo(String aHome, String aHomeOverride, boolean isCloudMode, boolean isStrictMode) throws IOException, SAXException
	{
		// Strict mode stays on: it keeps the licence expiry check in force.
		this(aHome, aHomeOverride, null, null, null, null, isCloudMode, true);
	}

	/**
	 *
	 * @param aHome
	 * @param aHomeOverride home directory to use; null or empty selects the default under user.home
	 * @param aUrl null if not supplied
	 * @param aName null if not supplied
	 * @throws IOException if there is a problem reading or creating required files
	 */
	private ProjectInfo(String aHome, String aHomeOverride, URL aUrl, String aName, String aLoginName, String aPassword, boolean isCloudMode, boolean isStrictMode) throws IOException, SAXException {
		// aHome must be non-null; canonicalising it can throw IOException.
		final File canonicalHome = new File(aHome);
		canonicalHomePath = canonicalHome.getCanonicalPath();
		homeOverride = aHomeOverride;
		cloudMode = isCloudMode;
		strictMode = isStrictMode;

		serverUrl = aUrl;
		serverName = aName;
		loginName = aLoginName;
		loginPassword = aPassword;

		// A failure here leaves bsetHome null, and reportEvent then returns without reporting.
		try
		{
	       	final File bsetConfigDir = ProjectInfo.resolveFolder(canonicalHome);
	    	bsetHome = new SchedulerIpcThread(bsetConfigDir);
		}
		catch (Throwable t) { }

		// With forced Java flags no files under the home are read; settings are defaults and the
		// profile config is built from the "cbf" code.
		if (ForceJavaFlags.enabled)
		{
			customSettings = new CustomSettings();
			profileConfig = new ProfileConfig("cbf");
		}
		else
		{
			final File customXml = new File(canonicalHome, "custom.xml");
			customSettings = new CustomSettings(customXml);

			final File configIni = getConfigIniFile(this.getCanonicalHome());
	        // setup product config file
	        profileConfig = new ProfileConfig(configIni);
		}

		// This runs last because it reads homeOverride, canonicalHomePath and, for cbh,
		// profileConfig.
		loadEdition();
	}


	/**
	 * Precedence is the registry, then the location code, then the time zone when enabled. Returns
	 * -1 when none applies or a lookup throws.
	 */
	public static int getLocationId()
	{
		try
		{
			if(windowsUtil != null)
			{
				return windowsUtil.getLocationID();
			}
			else if(locationUtil != null)
			{
				return LocationHelper.getLocationId(locationUtil.getLocationCode());
			}
			else if(AppConfig.DETECT_LOCATION_BY_TIMEZONE)
			{
				return LocationHelper.getLocationIdByTimeZone(java.util.TimeZone.getDefault().getID());
			}
		}
		catch (Throwable e)
		{
			if (DebugLog.debugEnabled)
			{
				e.printStackTrace();
			}
		}

		return -1;
	}

	public static final File getHomeTxtFile(File homeFolder)
	{
		if(homeFolder != null)
			return new File(homeFolder, "home.txt");
		else
			return null;
	}

	/**
	 * Resolves the folder under the Windows special folder path (0x23) when
	 * available; otherwise returns the folder unchanged.
	 * @param folder
	 * @return
	 */
	public static File resolveFolder(File folder)
	{
		if(windowsUtil != null)
		{
			String resolvedPath = windowsUtil.getSHfolderPath((short)0x23);
			if(!"".equals(resolvedPath))
			{
				String resolvedFolderName = folder.getName();
				return new File( new StringBuffer().append(resolvedPath)
						.append(File.separator).append(resolvedFolderName).toString());
			}
		}
		return folder;
	}

	public final boolean isCloudMode()
	{
		return cloudMode;
	}

	// Retrieve home lists from file "home.txt" in the user's export location
	public static ArrayList readHomeList(File homeFolder) throws IOException
	{
		final File homeTxtFile = ProjectInfo.getHomeTxtFile(ProjectInfo.resolveFolder(homeFolder));
		ArrayList homeList = new ArrayList();

		if(homeTxtFile.exists() != true)
		{
			homeTxtFile.createNewFile();
			return homeList;
		}

		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(homeTxtFile.getAbsolutePath()));
			String home = null;
			while ( (home = br.readLine()) != null)
			{
				if(!homeList.contains(home)) // remove duplicates if any
				{
					homeList.add(home);
				}
			}
		}
		finally
		{
			if(br != null)
			{
				br.close();
			}
		}
		return homeList;
	}

	/**
	 * productType is static, so every instance and every reload overwrites it for the whole
	 * process. With no override the home is user.home plus a dot-prefixed edition code, e.g.
	 * "/home/u" and "cbf" give "/home/u/.cbf".
	 */
	private void loadEdition() throws IOException, SAXException
	{
		productType = Edition.forCode(profileConfig.getProductCode());

		String myHome = homeOverride;

		if(myHome == null || "".equals(myHome))
		{
			final String home =  System.getProperty("user.home");
			final String deleteMeTag = productType.getCode();

			final String tempUserHome = new StringBuffer().append(home).append(File.separator)
					.append(".").append(deleteMeTag).toString();
			final File userHome = new File(tempUserHome).getCanonicalFile();
			myHome = userHome.getAbsolutePath();
			if(!userHome.exists())
			{
				NameDecoder.createFolder(userHome, true);
				// The result is not used; whether the folder is kept is decided by the exists
				// check below.
				isLocationAllowed(userHome.getAbsolutePath());
				// The folder can still be missing after createFolder; the canonical home is then
				// used instead.
				if(!userHome.exists())
					myHome = canonicalHomePath;
			}
		}

		homePath = myHome;
		// This must follow the homePath assignment, since getHomeDir builds a File from homePath
		// and a null path throws.
		ensureDirectories();
		final File settingsFile = getSettingsFile();
		// Only the cbf profile receives the server and login details; any code other than cbf or
		// cbh gets a plain UserProfile.
		if("cbf".equals(productType.getCode()))
		{
			profile = new CbfProfile(this, settingsFile, serverUrl, serverName, loginName, loginPassword);
		}
		else if("cbh".equals(productType.getCode()))
		{
			final CbhProfile cbhProfile = new CbhProfile(this, settingsFile);

			// fall back to the language from config.ini when none is set
			if(cbhProfile.getLanguageSetting() == null || "".equals(cbhProfile.getLanguageSetting()))
			{
				cbhProfile.setLanguageSetting(profileConfig.getProperty("app.system.conf.language"));
			}

			profile = cbhProfile;
		}
		else
		{
			profile = new UserProfile(this, settingsFile);
		}

		// Apply the profile language unless Java settings are forced.
		if (!ForceJavaFlags.enabled)
		{
			LanguageSupport.setLanguage(profile.getLanguage());
		}
	}

	/**
	 * Options load from the chosen home first, then the canonical home; when both are the same
	 * folder it loads twice.
	 */
	private synchronized void ensureDirectories()
	{
		final File home = getHomeDir();
		final File canonicalHomex = getCanonicalHome();


    	OptionLoader.load(home);
		OptionLoader.load(canonicalHomex);
	}

	/** The static platform facts are set up by the class initializer; nothing more is needed per backup set. */
	public static void init()
	{
	}

	/** Process-wide setup of a job process: the platform facts of the class initializer. */
	public static void initialize()
	{
		init();
	}

	/** Runtime setup of a job process; the runtime facts come from the class initializer too. */
	public static void initializeRuntime()
	{
		init();
	}

	// always returns false
	public static boolean isEvaluation()
	{
		return false;
	}

	public static FileSystemStat getFileSystemStat()
	{
		return fileSystemStat;
	}

	public static RegistryReader getWindowsUtil()
	{
		return windowsUtil;
	}

	public static LocationUtil getLocationUtil()
	{
		return locationUtil;
	}

	public static NixUtil getNixUtil()
	{
		return nixUtil;
	}

	public static ObcRes getResources()
	{
		return ObcRes.INSTANCE;
	}

	private static final File toFile(String path)
	{
		if(path != null)
			return new File(path);
		else
			return null;
	}

	public final File getCanonicalHome()
	{
		return toFile(canonicalHomePath);
	}

	public final File getHomeDir()
	{
		return new File(homePath);
	}

	/** The application's home, where its resources are. */
	public final File getAppHome()
	{
		return getHomeDir();
	}

	/** The locale of the UI language ("en", "zh_TW": language and country). */
	public final java.util.Locale getLocale()
	{
		return java.util.Locale.forLanguageTag(ObcRes.getLanguage().replace('_', '-'));
	}

	private File getConfigDir()
	{
		File home = getHomeDir();
		return new File(home, "config");
	}

	public final File getSettingsFile()
	{
		File configDir = getConfigDir();
		return new File(configDir, "settings.sys");
	}

	public final File getLicenseLogonFile()
	{
		File configDir = getConfigDir();
		return new File(configDir, "cbhlogon.sys");
	}

	public final File getBsListFile()
	{
		File configDir = getConfigDir();
		return new File(configDir, "BsList.ini");
	}

	public final File getLanguageFile()
	{
		File configDir = getConfigDir();
		return new File(configDir, "Language.ini");
	}

	public final File getLogoutBsetFile()
	{
		File configDir = getConfigDir();
		return new File(configDir, "LogoutBset.ini");
	}

	public final File getOfflineBsetFile()
	{
		File configDir = getConfigDir();
		return new File(configDir, "OfflineBset.ini");
	}

	public final File getLogDir()
	{
		File home = getHomeDir();
		return new File(home, "log");
	}

	public final UserProfile getProfile()
	{
		return profile;
	}

	public final UserProfile getUserProfile()
	{
		return profile;
	}

	/** The system log of the user home (log/system.log), created on first use. */
	public final synchronized com.ixdaria.alrero.SystemLogger getSystemLogger()
	{
		if (systemLogger == null)
		{
			systemLogger = new com.ixdaria.alrero.SystemLogger(new File(getLogDir(), "system.log"));
		}
		return systemLogger;
	}

	/**
	 * Get the product configuration file.
	 * @return the config.ini file in the given home
	 */
	private static File getConfigIniFile(File canonicalHome) throws IOException
	{
		final String configHome = canonicalHome.getCanonicalPath();
		final File configIni = new File(configHome, "config.ini");
		return configIni;
	}

	public final ProfileConfig getProfileConfig()
	{
		return profileConfig;
	}

	public static Edition getProductType()
	{
		return productType;
	}

	public final boolean hasCustomXml()
	{
		return customSettings.isLoaded();
	}

	/** The server settings of the product: its request paths (getBaseUrl). */
	public static Edition getServerConfig()
	{
		return getProductType();
	}

	/**
	 * productType is null until the first instance initializes, so calling this earlier throws
	 * NullPointerException.
	 */
	public static boolean isCbpProduct()
	{
		return "cbp".equals(productType.getCode());
	}

	/** Product code (app.system.conf.product) of the CBK Go client. */
	public static final String CBK_GO_CODE = "cbkgo";

	/**
	 * Whether this installation is the CBK Go client: its product code, read from config.ini as
	 * the edition is, names it.
	 */
	public final boolean isCBKGo()
	{
		return CBK_GO_CODE.equals(profileConfig.getProductCode());
	}

	/** Whether the installation's edition may run here. */
	public final boolean isSupportedPlatform()
	{
		return productType.isAvailable();
	}

	public final com.alrero.backup.UpdateManager getUpdateManager()
	{
		return new com.alrero.backup.UpdateManager();
	}

	/**
	 * Only the profile and home are rebuilt. Managers already cached keep the profile and log
	 * settings they were created with.
	 */
	public final void reload() throws IOException, SAXException
	{
		loadEdition();
	}

	public final File getTempDir()
	{
		final File home = getHomeDir();
		final File tempDir = new File(home, "temp");
		return tempDir;
	}
	
	@SneakyThrows
	private static String getWritableTempPath(BackupSetType backupSet, AbstractDestination cloudEnv) {
		String bsetConfigHome = backupSet.getConfigHome();
		File bsetConfigHomeFile = new File(bsetConfigHome, backupSet.getName());
		
		String bsetCloudHome = BackupSetType.getDestinationKey(cloudEnv, bsetConfigHomeFile.getAbsolutePath());
		File cacheDir = new File(bsetCloudHome);
		try
		{
			if (!NameDecoder.isDirectory(cacheDir))
			{
				NameDecoder.mkdirs(cacheDir);
			}
			
            File checkWritableFile = File.createTempFile("CheckWritable", "tmp",
                cacheDir);
            checkWritableFile.delete();
		}
		catch (Throwable t)
		{
			String message = ObcRes.INSTANCE.getMessage("BS_TEMP_DIR_ERROR", bsetConfigHome, t.getMessage());
			throw new IOException(message, t);
		}
		
		return bsetCloudHome;
	}

	public final CloudManager getCloudManager(BackupSetType backupSet,
	    IAccessInfo accessInfo, AbstractDestination cloudEnv, CloudSettings cloudEventLogger) 
	    throws CloudException
	{
		return getCloudManager(backupSet, accessInfo, cloudEnv, cloudEventLogger, 
		    getWritableTempPath(backupSet, cloudEnv));
	}
	
	/**
	 * The name the destination index uses for getCloudManager with a cache folder.
	 */
	public final CloudManager createCloudManager(BackupSetType backupSet, IAccessInfo accessInfo, AbstractDestination cloudEnv,
			CloudSettings cloudEventLogger, String cacheDir) throws CloudException
	{
		return getCloudManager(backupSet, accessInfo, cloudEnv, cloudEventLogger, cacheDir);
	}

	/**
	 * A null backupSet or accessInfo throws RuntimeException, not CloudException. Connect and
	 * login failures are reported under the destination display name, or the access info name when
	 * cloudEnv is null.
	 */
	public final CloudManager getCloudManager(BackupSetType backupSet, IAccessInfo accessInfo, AbstractDestination cloudEnv,
			CloudSettings cloudEventLogger, String cacheDir) throws CloudException
	{
		try
		{
			final BandwidthConfig bandwidthParams;
		
			if (backupSet == null)
			{
				throw new RuntimeException("[ProjectInfo.getCloudManager] Backup set cannot be null.");
			}

			if (accessInfo == null)
			{
				throw new RuntimeException("[ProjectInfo.getCloudManager] AccessInfo cannot be null.");
			}

			bandwidthParams = BackupUtil.buildBandwidthConfig(backupSet.getBandwidthControlSettings());

			return CloudManager.createCloudManager(accessInfo, new File(cacheDir), cloudEventLogger, bandwidthParams);
		}
		catch (CloudConnectException connectError)
		{
		    Throwable t = connectError;
		    
		    String cloudAccount = (cloudEnv == null ? accessInfo.getCloudName() : cloudEnv.getName());
		    
		    if (t instanceof CloudConnectException)
		    {
		        t = t.getCause();
		    }
		    
            throw new CloudException(
                ObcRes.INSTANCE.getMessage("CLOUD_CONNECT_FAILED", cloudAccount, t.getMessage()));
		}
		catch (CloudLoginException lfe)
		{
		    String cloudAccount = (cloudEnv == null ? accessInfo.getCloudName() : cloudEnv.getName());
		    
		    throw new CloudException(
                ObcRes.INSTANCE.getMessage("CLOUD_LOGIN_FAILED", cloudAccount));
		}
	}

	/**
	 * Get Cloud version of RemoteBdb.
	 *
	 * @param backupSet
	 * @param versionNo
	 * @param jobID
	 * @param eventNotifier
	 * @param cloudEnv
	 * @return
	 */
	public final CloudFileIndex getRemoteBdb(BackupSetType backupSet,
			String versionNo, String jobID, BackupSetEvent eventNotifier,
			AbstractDestination cloudEnv) {

		CloudSettings cloudEventLogger = new CloudSettings();
		return initRemoteBdb(backupSet, versionNo, jobID, eventNotifier,
		    		cloudEnv, cloudEventLogger, getWritableTempPath(backupSet, cloudEnv));
	}

	/**
	 *
	 * @param backupSet
	 * @param versionNo
	 * @param jobID
	 * @param eventNotifier
	 * @param cloudEnv may not be null.
	 * @param cloudEventLogger
	 * @param cacheDir
	 * @return
	 */
	@SneakyThrows
	public static CloudFileIndex initRemoteBdb(BackupSetType backupSet,
			String versionNo, String jobID, BackupSetEvent eventNotifier,
			AbstractDestination cloudEnv, CloudSettings cloudEventLogger, String cacheDir) {

		CloudFileIndex cloudRemoteBDB = new CloudFileIndex(backupSet, 
			cloudEnv.getId(), cacheDir, eventNotifier, versionNo, jobID, cloudEventLogger);
		try
		{
			cloudRemoteBDB.start();
		}
		catch(BdbException bdbError) 
		{
			throw bdbError;
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			throw new CloudException("Failed to initialize RemoteBDB.Cloud. Error=" + t.getMessage(), t);
		}
		return cloudRemoteBDB;
	}

	/**
	 * Unlike readHomeList, this reads home.txt directly under homeFolder without resolveFolder,
	 * keeps duplicates, and returns an empty list on any error, including a null homeFolder.
	 */
	public static ArrayList readHomeListSilently(File homeFolder)
	{
		final File homeTxtFile = getHomeTxtFile(homeFolder);
		ArrayList homeList = new ArrayList();

		try
		{
			if(homeTxtFile.exists() != true)
			{
				homeTxtFile.createNewFile();
				return homeList;
			}

			BufferedReader br = null;

			try
			{
				br = new BufferedReader(new FileReader(homeTxtFile.getAbsolutePath()));
				String home = null;
				while ( (home = br.readLine()) != null)
				{
					homeList.add(home);
				}
			}
			finally
			{
				if(br != null)
					br.close();
			}
		}
		catch (Exception e)
		{
		}

		return homeList;
	}

	// Adds the current home directory to "home.txt", replacing any matching entry
	public final void updateHomeTxt()
	{
		final File canonicalHome = getCanonicalHome();

		try
		{
			String theHomeDirPath = getHomeDir().getCanonicalPath();
			// Get home.txt within export location
			ArrayList myholds = readHomeList(canonicalHome);
			
			// Removing at i shifts later entries down, so i advances only when nothing was removed
			// and adjacent matches are not skipped.
			for (int i=0;i<myholds.size();)
			{
				if(StringSplitter.isEqual((String)myholds.get(i), theHomeDirPath, AppConfig.IS_WINDOWS))
				{
					myholds.remove(i);
				}
				else
				{
					i++;
				}
			}
			// The current home is appended last, so it always ends up as the final line.
			myholds.add(theHomeDirPath);

			StringBuffer paths = new StringBuffer(200);
			Iterator paths_iter = myholds.iterator();

			while(paths_iter.hasNext())
			{
				String path = (String)paths_iter.next();
				paths.append(new StringBuffer(path)
					.append(Edition.LINE_SEPARATOR).toString());
			}

			// This resolves the folder just as readHomeList does, so the file read and the file
			// rewritten are the same one.
			File newFile = ProjectInfo.getHomeTxtFile(ProjectInfo.resolveFolder(canonicalHome));		
			
			// The whole file is rewritten. Any failure only prints a message and is not rethrown.
			FileOutputStream outfos = new FileOutputStream(newFile.getAbsolutePath());
			PrintStream ps = new PrintStream( outfos );
			try
			{
				ps.print(paths);
			}
			finally
			{
				ps.close();
			}
		}
		catch(Exception e)
		{
			System.out.println("Cannot update \"home.txt\"");
		}
	}


	/**
	 * Editions without schedule support throw RuntimeException. Creation also builds the log
	 * manager, usage reporter and job manager if absent.
	 */
	public final LicenseManager getLicenseManager() throws LicenseException
	{
		if (!productType.allowsSchedule())
		{
			throw new RuntimeException("[ProjectInfo.getLicenseManager] License is not supported for "
					+ productType.getEditionName() + ".");
		}

		if (licenseManager == null)
		{
			LogManager logMgr = getLogManager();
			licenseManager = new LicenseManager(toFile(canonicalHomePath), new File(getConfigDir(), LicenseConstants.LICENSE_FILE_NAME), profile, logMgr, getUsageReporter(), strictMode);
		}
		return licenseManager;
	}

	public final ReminderReportService getServiceManager()
	{
		if(serviceManager == null)
		{
			final LogManager logMgr = getLogManager();

			serviceManager = new ReminderReportService(logMgr);
		}
		return serviceManager;
	}

	/**
	 * The lock guards creation so concurrent first callers share one JobManager.
	 */
	public final JobManager getJobManager()
	{
		synchronized (lock)
		{
			if(jobManager == null)
			{
				final LogManager logMgr = getLogManager();

				jobManager = new JobManager(logMgr);
			}
		}

		return jobManager;
	}

	public final SpaceFreeUpManager getScheduleManager()
	{
		if(scheduleManager == null)
		{
			// This local holds the job manager and shadows the field, so the assignment below
			// needs "this." to reach the field.
			final JobManager scheduleManager = getJobManager();
			final LogManager logMgr = getLogManager();

			this.scheduleManager = new SpaceFreeUpManager(scheduleManager, logMgr);
		}
		return scheduleManager;
	}

	private com.alrero.backup.SpaceFreeUpManager spaceFreeUpManager;

	/** The space free-up of the sets of this home, as the scheduler and the backup commands run it. */
	public final synchronized com.alrero.backup.SpaceFreeUpManager getSpaceFreeUpManager()
	{
		if (spaceFreeUpManager == null)
		{
			spaceFreeUpManager = new com.alrero.backup.SpaceFreeUpManager(getReportManager(),
				new com.alrero.backup.JobManager(new File(getHomeDir(), "log")));
		}
		return spaceFreeUpManager;
	}

	/** The folder the settings and logs of this home's jobs live in. */
	public final File getSettingHome()
	{
		return getHomeDir();
	}

	public final SurveyJobHolder getUsageReporter()
	{
		if(usageReporter == null)
		{
			final JobManager jobManager = getJobManager();

			final LogManager logMgr = getLogManager();
			usageReporter = new SurveyJobHolder(logMgr, jobManager, strictMode);
		}
		return usageReporter;
	}

	/** The language of the profile's screens and reports (e.g. "en", "zh_TW"). */
	public final String getLanguage()
	{
		return getProfile().getLanguage();
	}

	/** The way to the profile's backup server: over the network to the server it names; null when it names none. */
	public final com.ixdaria.afc.cloud.obs.ObsManager getObsManager()
	{
		com.ixdaria.obx.cxp.cloud.ServerSettings s = getProfile() != null ? getProfile().getServerSettings() : null;
		return s == null || s.getHost() == null || "".equals(s.getHost()) ? null
			: new com.ixdaria.afc.cloud.obs.RemoteObsManager(s, getProfile().getLoginName(), getProfile().getPassword());
	}

	/** The folder of the home's routine job logs (integrity checks, space free-ups): "system". */
	public final File getSystemHome()
	{
		return new File(getHomeDir(), "system");
	}

	/** The folder of the home's backup statistics files sent to the backup server. */
	public final File getStatisticsHome()
	{
		return new File(getHomeDir(), "statistics");
	}

	/** The installation's folder of the scheduler service (its log folder and home.txt); null when there is none. */
	public final File getServiceHome()
	{
		File home = getCanonicalHome();
		return home == null ? null : resolveFolder(home);
	}

	/** The folder this computer's logs are kept under on the backup server: the computer's name. */
	public static String getUserIdentifier()
	{
		return com.ixdaria.alrero.HostInfo.getHostName();
	}

	/** Whether this product is the client of the OBC product line (Edition.PRODUCT_CODE). */
	public final boolean isOBC()
	{
		return "obc".equals(Edition.PRODUCT_CODE);
	}

	/** Whether the profile backs up with a backup server, which then keeps the client's logs. */
	public final boolean isIxdaria()
	{
		return getObsManager() != null;
	}

	/**
	 * Whether the logs of the sets are copied to the destinations too (on, unless the setting
	 * com.ixdaria.obc.core.ProjectInfo.uploadLogFilesToDest is false).
	 */
	public final boolean isUploadLogFilesToDest(com.ixdaria.afc.bfs.BackupFileIndex index, CloudManager cloudManager, String destinationName)
	{
		return !"false".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.ProjectInfo.uploadLogFilesToDest"));
	}

	/** Writes the profile (its XML) to the stream. */
	public final void writeUserProfile(java.io.OutputStream out) throws IOException
	{
		getProfile().save(out);
	}

	private final java.util.Map<String, com.ixdaria.afc.cloud.obs.ProgressInfo> progressInfos = new java.util.concurrent.ConcurrentHashMap<String, com.ixdaria.afc.cloud.obs.ProgressInfo>();

	/** The progress of the running job to the destination, null when none was registered. */
	public final com.ixdaria.afc.cloud.obs.ProgressInfo getProgressInfo(String destinationId)
	{
		return progressInfos.get(destinationId);
	}

	public final void setProgressInfo(String destinationId, com.ixdaria.afc.cloud.obs.ProgressInfo progressInfo)
	{
		progressInfos.put(destinationId, progressInfo);
	}

	/**
	 * The manager of a destination of a set, its cache in the given folder (the name the cloud index
	 * uses; the set must be one of the profile's).
	 */
	@SneakyThrows
	public final CloudManager getCloudManager(com.ixdaria.obx.cxp.cloud.BackupSet backupSet, IAccessInfo accessInfo, String destinationName,
		CloudSettings cloudSettings, String cacheDir, com.ixdaria.afc.cloud.obs.ProgressInfo progressInfo, boolean forJob)
	{
		return getCloudManager((BackupSetType) backupSet, accessInfo, (AbstractDestination) null, cloudSettings == null ? new CloudSettings() : cloudSettings, cacheDir);
	}

	/** The event log of the home (the log manager). */
	public final LogManager getEventLog()
	{
		return getLogManager();
	}

	private com.alrero.backupcmd.BackupStatistics statistics = null;
	private com.alrero.backupcmd.StatsStore statsStore = null;

	/** The backup statistics of this home. */
	public final synchronized com.alrero.backupcmd.BackupStatistics getStatistics()
	{
		if (statistics == null) statistics = new com.alrero.backupcmd.BackupStatistics(getHomeDir());
		return statistics;
	}

	/** The statistics store backup set commands read before and write after a run. */
	public final synchronized com.alrero.backupcmd.StatsStore getStatsStore()
	{
		if (statsStore == null) statsStore = new com.alrero.backupcmd.StatsStore(getHomeDir(), getStatistics());
		return statsStore;
	}

	/** Reports a use of the product under its licence (the visitor is the licence's product and key). */
	public final void reportEvent(com.alrero.backupcmd.ProductLicense license, String backupSetID)
	{
		reportEvent(license.toString(), backupSetID);
	}

	/**
	 * Log settings are captured on first call; later profile changes are not seen. The profile
	 * must already be set.
	 */
	public final LogManager getLogManager()
	{
		if(logManager == null)
		{
			logManager = new LogManager(getHomeDir(), new RoutineJobParams(profile.getWindowsEventLogSettings().isEnabled(), getLogLevels(), getMenuCategories()));
		}
		return logManager;
	}

	public final ArrayList getLogLevels()
	{
		final ArrayList logLevels = new ArrayList();

		// Levels are always listed as ERROR, WARN, INFO.
		logLevels.add(new LogCategory("ERROR",profile.getWindowsEventLogSettings().isErrorEnabled()));
		logLevels.add(new LogCategory("WARN",profile.getWindowsEventLogSettings().isWarnEnabled()));
		logLevels.add(new LogCategory("INFO",profile.getWindowsEventLogSettings().isInfoEnabled()));

		return logLevels;
	}

	public final ArrayList getMenuCategories()
	{
		final ArrayList menuCategories = new ArrayList();

		menuCategories.add(new LogCategory("Profile",profile.getWindowsEventLogSettings().isProfileEnabled()));
		menuCategories.add(new LogCategory("Buy", profile.getWindowsEventLogSettings().isBuyEnabled()));
		menuCategories.add(new LogCategory("Utilities", profile.getWindowsEventLogSettings().isUtilitiesEnabled()));
		menuCategories.add(new LogCategory("Backup", profile.getWindowsEventLogSettings().isBackupEnabled()));
		menuCategories.add(new LogCategory("License", profile.getWindowsEventLogSettings().isLicenseEnabled()));
		menuCategories.add(new LogCategory("Login Logout", profile.getWindowsEventLogSettings().isLoginLogoutEnabled()));
		menuCategories.add(new LogCategory("Restore", profile.getWindowsEventLogSettings().isRestoreEnabled()));
		menuCategories.add(new LogCategory("Software Update", profile.getWindowsEventLogSettings().isSoftwareUpdateEnabled()));
		menuCategories.add(new LogCategory("Services", profile.getWindowsEventLogSettings().isServicesEnabled()));
		menuCategories.add(new LogCategory("Report", profile.getWindowsEventLogSettings().isReportEnabled()));

		return menuCategories;
	}

	/**
	 * Returns whether client machine obtained system license or not.
	 *
	 * @return Return <a>true</a> if this machine has system license.
	 * @throws IOException 
	 */
	public static boolean hasSystemLicense(String aHome) throws IOException
	{
		final File configIni = getConfigIniFile(toFile(aHome));

		// setup product config file
		final ProfileConfig config = new ProfileConfig(configIni);

		// config is never null after the constructor, so the product code is always looked up.
		return Edition.forCode(config != null ? config.getProductCode() : null).isAvailable();
	}

	public static LicenseDomain getLicenseDomains()
	{
		return licenseDomains;
	}

	/**
	 * The product web site (setting "com.ixdaria.obc.web.url", else the web host of the licence
	 * domain).
	 */
	public static WebConstant getWebConstant()
	{
		String url = System.getProperty("com.ixdaria.obc.web.url");
		if (url == null || url.length() == 0)
		{
			url = "https://www." + licenseDomains.getLicenseHost().substring("lic.".length()) + "/";
		}
		return new WebConstant(url);
	}


	/**
	 * Returns true whenever no LocationUtil was set up, including on Windows, Unix and after a
	 * failed setup.
	 */
	public static boolean isLocationAllowed(String homePathReg)
	{
		if (locationUtil != null)
		{
			return locationUtil.isLocationAllowed(homePathReg);
		}
		
		return true;
	}

	// report backup job usage
	public final void reportEvent(String visitorID, String backupSetID)
	{
		UserProfile userProfile = this.getProfile();
		SurveyJobHolder usageReporter = getUsageReporter();
		if(bsetHome == null || bsetHome.isStopped() || userProfile == null || usageReporter == null || usageReporter.getLastReportTime() != 0)
		{
			return;
		}
		
        try
        {
        	usageReporter.report(visitorID, backupSetID, userProfile.getClientId(), userProfile.getClientVersion());
        }
        catch (Throwable t)
        {
        	if(DebugLog.debugEnabled) t.printStackTrace();
        }
	}

	/** The local folder a job of the set keeps the destination's index in. */
	public final String getWorkingDir(com.ixdaria.obc.core.profile.BackupSet set, AbstractDestination dest)
	{
		return getWritableTempPath((BackupSetType) set, dest);
	}

	private com.alrero.backup.WorkingDirCleaner reportManager;

	/** The job records and statistics of this home, as the 002 commands keep them. */
	public final synchronized com.alrero.backup.WorkingDirCleaner getReportManager()
	{
		// the CBK Go client's reports also show the logs it keeps at the backup server
		if (reportManager == null) reportManager = isCBKGo()
			? new com.ixdaria.alrero.ClientLogSet(new com.ixdaria.alrero.ClientEnvironment(this), new com.ixdaria.alrero.ClientProfile(getProfile()))
			: new com.alrero.backup.WorkingDirCleaner(this);
		return reportManager;
	}

	/** The index of the set on the destination, downloaded into cacheDir for the job. */
	public final CloudFileIndex getRemoteBDB(com.ixdaria.obc.core.profile.BackupSet set, String versionNo, String jobID, BackupSetEvent event,
			AbstractDestination dest, CloudSettings settings, String cacheDir)
	{
		return initRemoteBdb((BackupSetType) set, versionNo, jobID, event, dest, settings, cacheDir);
	}
}
