/*
 * Extends the profile backup set with what a backup run on this computer needs from it. Path
 * questions (selected, included, partial, excluded) are answered by checking the set's filters
 * first, then the longest selected source at or above the path, then any deeper deselected source.
 * Data leaves through openInputStream, which picks a reader by set type, binary flag and charset,
 * and transfer, which feeds it through one StreamCodec built lazily from the encryption settings
 * and cached on the instance. load builds an instance from a stored configuration, setting the
 * owning project that the folder, time zone and proxy methods read, and deriving per-computer
 * schedule, CDP and reminder flags that preWrite turns back into computer names before the
 * superclass writes the set. Type names map to handler objects and backup options in createHandler
 * and getOptions.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.MSVMExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSrcShortCutManager;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.AbstractCDPSettings;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule.StartStop;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.ixdaria.obx.cxp.cloud.EncryptionSettings;
import com.ixdaria.obx.cxp.cloud.FileSettings;
import com.ixdaria.obx.cxp.cloud.Filter;
import com.ixdaria.obx.cxp.cloud.FilterSettings;
import com.ixdaria.obx.cxp.cloud.MSExchangeSettings;
import com.ixdaria.obx.cxp.cloud.ReminderSettings;
import com.ixdaria.obx.cxp.cloud.ScheduleSettings;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.ArrayUtil;
import com.alrero.backupcmd.BackupInputStream;
import com.alrero.backupcmd.BackupSetInitException;
import com.alrero.backupcmd.BinaryFileInputStream;
import com.alrero.backupcmd.BufferedFileInputStream;
import com.alrero.backupcmd.DestinationInfo;
import com.alrero.backupcmd.ExchangeBackupSet;
import com.alrero.backupcmd.ExchangeMailBackupSet;
import com.alrero.backupcmd.HyperVBackupSet;
import com.alrero.backupcmd.LotusDominoBackupSet;
import com.alrero.backupcmd.LotusNotesBackupSet;
import com.alrero.backupcmd.MySqlBackupSet;
import com.alrero.backupcmd.OracleBackupSet;
import com.alrero.backupcmd.ResourceSource;
import com.alrero.backupcmd.StatusUpdater;
import com.alrero.backupcmd.StreamCodec;
import com.alrero.backupcmd.SystemStateBackupSet;
import com.alrero.backupcmd.TeeInputStream;
import com.alrero.backupcmd.TextFileInputStream;
import com.alrero.backupcmd.TransferResult;
import com.alrero.backupcmd.VMwareBackupSet;

import lombok.SneakyThrows;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Final subclass of the profile BackupSet; each preset BackupSetTypeInfo pairs a type name with a
 * key and a support flag computed from the platform when the class loads, and the names compared
 * with getType() throughout are the same strings as their first constructor arguments.
 */
public final class BackupSetType extends com.ixdaria.obc.core.profile.BackupSet
{
	/**************************************************************************************
	 * Preset file backup set type
	 **************************************************************************************/
	public static final BackupSetTypeInfo FILE = new BackupSetTypeInfo("FILE", "BSETTYPE_FILE", true);

	/**************************************************************************************
	 * Preset lotus domino backup set type
	 **************************************************************************************/	  
	public static final BackupSetTypeInfo LOTUS_DOMINO = new BackupSetTypeInfo("Lotus Domino", "BSETTYPE_LOTUS_DOMINO", !AppConfig.IS_MAC);
	
	/**************************************************************************************
	 * Preset lotus notes backup set type
	 **************************************************************************************/	  
	public static final BackupSetTypeInfo LOTUS_NOTES = new BackupSetTypeInfo("Lotus Notes", "BSETTYPE_LOTUS_NOTES", AppConfig.IS_WINDOWS);
	
	/**************************************************************************************
	 * Preset MS exchange backup set type
	 **************************************************************************************/
	public static final BackupSetTypeInfo MS_EXCHANGE = new BackupSetTypeInfo("Microsoft Exchange Server", "BSETTYPE_MSEX", AppConfig.IS_WINDOWS);	
	
	/**************************************************************************************
	 * Preset MS mail backup set type
	 **************************************************************************************/
	static
	{
		new BackupSetTypeInfo("Microsoft Exchange Mail", "BSETTYPE_MSEX_MAIL", AppConfig.IS_WINDOWS);
	}
	
	/**************************************************************************************
	 * Preset Exchange mail backup set type (MAPI based)
	 **************************************************************************************/
	public static final BackupSetTypeInfo MS_EXCHANGE_MAPI_MAIL = new BackupSetTypeInfo("Microsoft Exchange Mail (MAPI)", "BSETTYPE_MSEX_MAPIMAIL", AppConfig.IS_WINDOWS);

	/**************************************************************************************
	 * Preset MS SQL backup set type
	 **************************************************************************************/
	public static final BackupSetTypeInfo MS_SQL = new BackupSetTypeInfo("Microsoft SQL Server", "BSETTYPE_MSSQL", AppConfig.IS_WINDOWS);

	/**************************************************************************************
	 * Preset MS System Backup backup set type
	 **************************************************************************************/
	public static final BackupSetTypeInfo MS_SYSTEM_BACKUP = new BackupSetTypeInfo("Microsoft Windows System Backup", "BSETTYPE_MSSYSTEM", DestinationInfo.isSystemBackupSupported());

	/**************************************************************************************
	 * Preset MS System State backup set type
	 **************************************************************************************/
	public static final BackupSetTypeInfo MS_SYSTEM_STATE = new BackupSetTypeInfo("System State", "BSETTYPE_MSSYSTATE", SystemStateBackupSet.isSupported() || DestinationInfo.isSystemStateSupported());

	/**************************************************************************************
	 * Preset MS Hyper-V backup set type
	 **************************************************************************************/
	public static final BackupSetTypeInfo MS_HYPERV = new BackupSetTypeInfo("Microsoft Windows Virtualization", "BSETTYPE_MSHYPERV", AppConfig.IS_WINDOWS);

	/**************************************************************************************
	 * Preset MySQL backup set type
	 **************************************************************************************/
	public static final BackupSetTypeInfo MYSQL = new BackupSetTypeInfo("MySQL", "BSETTYPE_MYSQL", true);
	
  /**************************************************************************************
	 * Preset Oracle backup set type
	 **************************************************************************************/  
	public static final BackupSetTypeInfo ORACLE = new BackupSetTypeInfo("Oracle Database Server", "BSETTYPE_ORACLE", AppConfig.IS_WINDOWS);
	
	/**************************************************************************************
	 * Preset ShadowProtect Bare Metal backup set type
	 **************************************************************************************/
	static
	{
		new BackupSetTypeInfo("ShadowProtect Bare Metal", "BSETTYPE_SHADOWPROTECT", AppConfig.IS_WINDOWS);
	}
	
	/**************************************************************************************
	 * Preset VMware backup set type
	 **************************************************************************************/
	public static final BackupSetTypeInfo VMWARE = new BackupSetTypeInfo("VMware Virtualization", "BSETTYPE_VMWARE", AppConfig.IS_WINDOWS || AppConfig.IS_LINUX || AppConfig.IS_MAC);

	static
	{
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.local"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.gcs"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.as3"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.ftp"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.concurrency.sequential"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.local2"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.local3"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.local4"));
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.backuppro.dest.local5"));
	}

	/**
	 * Read once when the class loads; only the text "true", in any case, turns it on, and a
	 * missing property leaves it off. When on, loadCommands clears both encryption and compression
	 * for every set that has an owner.
	 */
	private static boolean USE_PLAIN_FILE_INPUT_STREAM = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.profile.BackupSet.usePlainFileInputStream"));
	 
	/**
	 * Read once at class load in the same way; openInputStream consults it only for VMWARE sets
	 * reading a non-binary, non-temporary path while a monitor is present.
	 */
	private static boolean SPOOL_STAGING_FILE = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.profile.BackupSet.VMware.spoolStagingFile"));

	/**
	 * Names joined to each drive root by isExcludedFile; only a whole-path match, compared
	 * ignoring case, counts, so a file of this name inside a subfolder is not excluded.
	 */
	private static String[] EXCLUDED_FILES = {"Pagefile.sys"};

	static
	{
		new ArrayList(64);
	}

	/**
	 * Codec built on first use by loadCommands and reused by every later transfer of this
	 * instance; copyInto does not carry it over, so a copy builds its own from its own encryption
	 * settings.
	 */
	private StreamCodec cipher = null;

	/**
	 * The project the set belongs to; set by load and carried over by copyInto. Sets built with
	 * the protected constructor and never filled by copyInto keep it null, so loadCommands falls
	 * back to default gzip compression and getTimeZone returns null, while getHomePath and the ipc
	 * folder methods dereference it.
	 */
	private ProjectInfo owner = null;

	/**
	 * True when the CDP computer name stored in the set matches this computer; computed by load,
	 * written back by preWrite.
	 */
	private boolean cdpEnabled = false;
	/**
	 * Same rule for the schedule computer name; when true it also makes requiresVss return true.
	 */
	private boolean scheduleEnabled = false;
	/**
	 * Same rule for the reminder's logout computer name.
	 */
	private boolean reminderEnabled = false;
	/**
	 * Same rule for the reminder's offline computer name, kept apart from the logout one.
	 */
	private boolean reminderSecondaryEnabled = false;

	public static boolean isFileSupported()
	{
		return false;
	}

	public static boolean isMailSupportedFlag()
	{
		return false;
	}

	/**
	 * Leaves owner and all flags at their defaults; loadSources uses it as the blank target for
	 * copyInto.
	 */
	protected BackupSetType()
	{
	}

	/**
	 * Used by load so that the instance built from a configuration carries the owning project
	 * before its flags are derived.
	 */
	private BackupSetType(ProjectInfo info)
	{
		super();
		owner = info;
	}

	/**
	 * Returns the status Filter.getListStatus gives for the path against checkList; callers read 0
	 * as include, 1 as exclude and 2 as exclude child. For a LOTUS_DOMINO set, DOMINO_ROOT
	 * followed by a separator and "mail\a.nsf" first loses the root, then the leading separator,
	 * and becomes the notes data folder joined with "mail\a.nsf" before matching. Lotus sets
	 * return straight after matching, so the page-file rule below never applies to them.
	 */
	public final int checkFilter(String filePath, ArrayList checkList, boolean caseSensitive)
	{
		File file = null;
		String f = null;
		String s = null;

		if("Lotus Domino".equals(getType()))
		{
			f = com.ixdaria.afc.util.StringSplitter.removeLeading(filePath, LotusFile.DOMINO_ROOT);
			s = com.ixdaria.afc.util.StringSplitter.removeLeading(f, File.separator);
			try
			{
				// Looked up once per instance and kept; a failed lookup prints the stack trace,
				// leaves the field null so the next call tries again, and the path is matched
				// without the data folder prefix.
				if(notesDataDir == null)
				{
					notesDataDir = LotusBackupManager.getNotesDataDir(getLotusDominoNotesIniPath(), AppConfig.IS_64BIT);
				}
				s=notesDataDir+File.separator+s;
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}

			file = new File(s);

			return Filter.getListStatus(checkList, file, caseSensitive);
		}
		else if ("Lotus Notes".equals(getType()))
		{
			// Same mapping as the Domino branch, but stripping NOTES_ROOT and reading the data
			// folder from the Notes ini path.
			f = com.ixdaria.afc.util.StringSplitter.removeLeading(filePath, LotusFile.NOTES_ROOT);
			s = com.ixdaria.afc.util.StringSplitter.removeLeading(f, File.separator);
			try
			{
				if(notesDataDir == null)
				{
					notesDataDir = LotusBackupManager.getNotesDataDir(getLotusNotesNotesIniPath(), AppConfig.IS_64BIT);
				}	
				s=notesDataDir+File.separator+s;
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}

			file = new File(s);
			return Filter.getListStatus(checkList, file, caseSensitive);
		}

		file = new File(filePath);
		// Filters are checked before the page-file rule, so an exclude returns at once, and any
		// other status, an include too, becomes 1 when the path is a page file at a drive root.
		int status = Filter.getListStatus(checkList, file, caseSensitive);
		if (status == 1)
		{	//- 1 = EXCLUDE
			return status;
		}

		// Always exclude the page file
		if (isExcludedFile(filePath))
		{
			return 1;
		}

		return status;
	}
	/**
	 * Returns a fresh copy of this set made through copyInto on a blank instance; copy and clone
	 * both come here.
	 */
	public final BackupSetType loadSources()
	{
		return copyInto(new BackupSetType());
	}
	
	public final BackupSetType copyInto(BackupSetType other)
	{
		// A null target gives null without copying anything.
		if (other == null) { return null; }

		// The superclass copies the profile data; the lines after copy the fields this class adds,
		// except the cached codec and the resolved sources, which the copy rebuilds on demand or
		// starts empty.
		super.copyInto(other);

		other.owner = owner;
		other.cdpEnabled = cdpEnabled;
		other.scheduleEnabled = scheduleEnabled;
		other.reminderEnabled = reminderEnabled;
		other.reminderSecondaryEnabled = reminderSecondaryEnabled;
		other.notesDataDir = notesDataDir;

		return other;
	}
	
	/**
	 * A filter decision wins; with no filter match the path counts as included unless a deselected
	 * source equals it or lies above it. Selected sources are not consulted, so with deselected
	 * "C:\Data\Tmp" the path "C:\Data\Tmp\a.txt" gives false while "C:\Other\b.txt" gives true
	 * even though never selected.
	 */
	public final boolean isIncluded(String argPath, boolean argCaseSensitive)
	{
		int status = checkFilter(argPath, getFilters(), argCaseSensitive);
		if (status == 0)
		{	//- 0 = INCLUDE
			return true;
		}
		else if (status == 1)
		{	//- 1 = EXCLUDE
			return false;
		}

		// If not match to any filter, do the filter algorithm
		String s = "";
		// Starts as a candidate that applyExclusion can only clear; the empty base above has
		// length 0, so any deselected entry covering the path applies.
		boolean[] isCandi = new boolean[] { true };
		applyExclusion(argPath, getDeselectedSources(), s, isCandi, argCaseSensitive);
		return isCandi[0];
	}

	/**
	 * True when argPrefix equals argParent or names one of its ancestor folders, judged by whole
	 * path components rather than characters: a character loop rejects early mismatches, then
	 * string equality, then a walk up File parents. For "C:\Data\Sub\f.txt" the prefix "C:\Data"
	 * is true through the parent "C:\Data", while "C:\Dat" passes the character loop but matches
	 * no parent and gives false. Null arguments or a prefix longer than the parent give false.
	 */
	private final boolean isPathPrefix(String argParent, String argPrefix, boolean argCaseSensitive)
	{
		if (argParent == null || argPrefix == null || argPrefix.length() > argParent.length()) // Parent must be longer than (or equal to) prefix
		{
			return false;
		}

		// Check whether argPrefix is a prefix of argParent, case is ignored when the flag is set
		char[] parentArr = argParent.toCharArray();
		char[] prefixArr = argPrefix.toCharArray();
		int parentLength = argParent.length();
		int prefixLength = argPrefix.length();
		for (int i = 0; i < parentLength && i < prefixLength; ++i)
		{
			if (parentArr[i] != prefixArr[i])
			{

				// When the flag is true, the only mismatch tolerated is an ASCII letter against
				// its other case; with the flag false any differing character rejects.
				if (argCaseSensitive)
				{
					// 0x20 is the gap between 'A' and 'a', so 'D' (0x44) against 'd' (0x64)
					// passes; this test covers an upper-case parent character, the next one an
					// upper-case prefix character.
					if (parentArr[i] + 0x20 != prefixArr[i] || parentArr[i] < 'A' || parentArr[i] > 'Z' || prefixArr[i] < 'a' || prefixArr[i] > 'z')
					{
						if (prefixArr[i] + 0x20 != parentArr[i] || prefixArr[i] < 'A' || prefixArr[i] > 'Z' || parentArr[i] < 'a' || parentArr[i] > 'z')
						{
							return false;
						}
					}
				}
				else
				{
					return false;
				}
			}
		}

		// The flag selects an ignore-case comparison here, consistent with the character loop
		// above.
		if (argCaseSensitive ? argParent.equalsIgnoreCase(argPrefix) : argParent.equals(argPrefix)) // Same as prefix
		{
			return true;
		}

		// Parents are compared as File objects, so case handling in this walk follows the
		// platform's File.equals, not the flag.
		File parentFile = new File(argParent).getParentFile();
		File prefixFile = new File(argPrefix);
		while (parentFile != null)
		{
			if (parentFile.equals(prefixFile))
			{
				return true;
			}
			parentFile = parentFile.getParentFile();
		}
		return false;
	}

	/**
	 * The notes data folder for Lotus sets, filled lazily by checkFilter and carried over by
	 * copyInto.
	 */
	private String notesDataDir = null;
	/**************************************************************
	 * Returns the stream codec of this backup set, created once from its encryption settings.
	 **************************************************************/      
	public final synchronized StreamCodec loadCommands()
	{		
		// Returns the cached codec once built; being synchronized, parallel transfers build at
		// most one. The encryption settings must exist because their key is read directly, and the
		// padding is always PKCS7Padding. Compression: no owner gives default gzip; with an owner,
		// the plain-stream property turns off both encryption and compression, otherwise CBP
		// products use the set's compress type and the rest gzip best speed.
		if(cipher != null)
		{
			return cipher;
		}
		
		EncryptionSettings settings = getEncryptionSettings();
		String key = settings.getKey();
		String algo = settings.getAlgorithm();
		String mode = settings.getMode();
		String padding = "PKCS7Padding";
		int keyLength = settings.getKeyLength();

		StreamCodec codec = new StreamCodec(key, algo, mode, padding, keyLength);
		if (owner == null)
		{
			codec.setCompressionType("GzipDefaultCompression");  
		}
		else
		{
			if (USE_PLAIN_FILE_INPUT_STREAM)
			{
				// No encryption and no compression
				codec.setEncryptionType("");  
				codec.setCompressionType("");  
			}
			else
			{
  			if (ProjectInfo.isCbpProduct())
  			{
  				codec.setCompressionType(getCompressType());
  			}
  			else
  			{
  				codec.setCompressionType("GzipBestSpeedCompression");
  			}
			}
		}

		// After this, changes to the encryption settings do not reach this codec; a copy from
		// loadSources builds a new one and picks them up.
		cipher = codec;

		return codec;
	}

	/**************************************************************
	 * Open an input stream for the source at the specified path.
	 *
	 * @param relPath The path of the source.
	 * @param argIsBinary Flag used for binary access.
	 * @return The input stream of source at specified path.
	 *
	 **************************************************************/
	public final InputStream openInputStream(String relPath, boolean argIsBinary, ResourceSource argReaders, StatusUpdater monitor, String charset) throws IOException
	{
		// MS_SYSTEM_BACKUP sets, and MS_SYSTEM_STATE sets when DestinationInfo supports system
		// state, read through openFile; the other types follow the branches below.
		if("Microsoft Windows System Backup".equals(getType())
		|| ("System State".equals(getType()) && DestinationInfo.isSystemStateSupported())
		)
		{
			// Names ending in "delta.tmp" or "chk.tmp" open directly with BackupInputStream
			// instead of through the buffered reader.
			if (relPath.endsWith("delta.tmp") || relPath.endsWith("chk.tmp"))
			{
				// Direct access if it is temporary differential file
				return BackupInputStream.open(relPath, false);
			}
			return openFile(relPath);
		}
		else if ("VMware Virtualization".equals(getType()))
		{
			// VMWARE sets open binary reads and the same temporary files directly; every other
			// read comes from argReaders, which must then be non-null.
			if (argIsBinary || relPath.endsWith("delta.tmp") || relPath.endsWith("chk.tmp"))
			{
				// Direct access if it is binary or temporary differential file
				return BackupInputStream.open(relPath, false);
			}

			// spool staging file
			if (monitor != null && SPOOL_STAGING_FILE)
			{
				InputStream input = null;
				// The stream opened here is handed to the monitor's spool; when spool returns
				// null, the line below opens a second stream for the same path.
				if ((input = monitor.spool(argReaders.openStream(relPath), relPath)) != null)
				{
					return input;
				}
			}

			return argReaders.openStream(relPath);
		}
		else if (argIsBinary)
		{
			// Binary reads of the remaining types use BinaryFileInputStream whatever the charset.
			return BinaryFileInputStream.open(relPath);
		}
		else if (!"".equals(charset))
		{
			// Any charset except the empty string, null included, selects the text reader; only ""
			// falls through to BackupInputStream.
			return TextFileInputStream.open(relPath, charset);
		}

		return BackupInputStream.open(relPath, false);
	}

	//------------------------------------------------------------
	// opening locator for controller - file backup set
	//------------------------------------------------------------

	public static BufferedFileInputStream openFile(String argPath)
	{
		// Opens the file through an 8192-byte buffered stream; openInputStream uses it for system
		// backup and system state reads.
		File file = new File(argPath);

		return new BufferedFileInputStream(file, 8192);
	}

	/**
	 * Builds the per-set folder under the owner's home from the fixed names "ipc" and "BackupSet"
	 * plus the set id, so it needs an owner; getDirectory returns the same folder.
	 */
	public final File getVMwareTypeOrdinal()
	{
		File home = owner.getHomeDir();
		File hybrid = new File(home, "ipc");
		File detect = new File(hybrid, "BackupSet");
		return new File(detect, getId());
	}

	public final File getDbCdpSchedule()
	{
		// The file named "running" inside the set's ipc folder.
		return new File(getVMwareTypeOrdinal(), "running");
	}
	
	public final ProjectInfo getContext()
	{
		return owner;
	}

	/** The set's data is encrypted (its encryption settings hold a key). */
	public final boolean isEncrypted()
	{
		EncryptionSettings es = getEncryptionSettings();
		// An empty key counts as no encryption, the same as missing settings or a null key.
		return es != null && es.getKey() != null && es.getKey().length() > 0;
	}

	/** The project this set belongs to (same as getContext). */
	public final ProjectInfo getProjectInfo()
	{
		return owner;
	}

	/** The set's IPC folder, &lt;home&gt;/ipc/BackupSet/&lt;set id&gt;. */
	public final File getDirectory()
	{
		return getVMwareTypeOrdinal();
	}

	/** The set's working (temporary) directory. */
	public final String getTempDir()
	{
		return getWorkingDir();
	}

	public final String getWorkingDirectory()
	{
		return getWorkingDir();
	}

	/** Root of the set's per-destination caches: its working directory. */
	public final String getConfigHome()
	{
		return getWorkingDir();
	}

	/** The user home the set belongs to. */
	public final String getHomePath()
	{
		// Needs an owner; without one this throws NullPointerException.
		return owner.getHomeDir().getAbsolutePath();
	}

	public final DestinationSettings getDestinationList()
	{
		return getDestinationSettings();
	}

	/** The application plug-in the set backs up (its application settings ID). */
	public final String getPluginGuid()
	{
		return getApplicationSettingsId();
	}

	/** The application version the set was made with (its application settings ID). */
	public final String getSettingsId()
	{
		return getApplicationSettingsId();
	}

	/** The Exchange backup option of the set (its application settings ID). */
	public final String getExchangeOption()
	{
		return getApplicationSettingsId();
	}

	/**
	 * A status read that fails with IOException is taken as CDP not running.
	 */
	private static boolean isCdpRunning(StatusUpdater monitor)
	{
		try
		{
			return "BACKUP_CDP_RUNNING_STATUS".equals(monitor.readStatus());
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Returns true at once when CDP is not running. Otherwise, while the monitor reports running,
	 * asks it to stop CDP up to 10 times one second apart, then waits 5 more seconds, so the worst
	 * case is about 10 + 5 = 15 seconds. It returns true even if CDP still runs after the tenth
	 * try, and false only when an exception is thrown.
	 */
	public final boolean waitForCdpStop(StatusUpdater monitor)
	{
		if (!isCdpRunning(monitor))
		{
			return true;
		}

		try
		{
			for (int i = 0; monitor.isRunning() && i < 10; ++i)
			{
				monitor.stop("CDP");
				new com.ixdaria.afc.util.Sleeper().sleep(1000L);
			}
			new com.ixdaria.afc.util.Sleeper().sleep(5000L); // also wait the CDP cycle
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Builds the top folders to scan: each existing selected source, with a selected file replaced
	 * by its folder, plus each filter's top folder, or every drive when that is empty;
	 * removeRedundantPaths then drops duplicates and nested entries. Selected "C:\Data\a.txt" and
	 * "C:\Data\Sub" give "C:\Data" and "C:\Data\Sub", which reduce to "C:\Data".
	 */
	public final ArrayList getSelectedPaths(boolean argCaseSensitive)
	{
		ArrayList allPaths = new ArrayList(128);
		Iterator iterator = null;

		iterator = getSelectedSources().iterator(); //- ArrayList
		while (iterator.hasNext())
		{
			String path = (String)iterator.next();
			File file = new File(path);
			// Sources that no longer exist are left out.
			if (!com.ixdaria.afc.util.NameDecoder.exists(file))
			{
				continue;
			}

			if (com.ixdaria.afc.util.NameDecoder.isFile(file))
			{
				path = file.getParent();
			}

			if (AppConfig.IS_WINDOWS)
			{
				try
				{
					// On Windows the path is canonicalized; a failure prints the message and keeps
					// the path as it was.
					path = new File(path).getCanonicalPath();
				}
				catch (IOException e3)
				{
					System.out.println(e3.getMessage());
				}
			}

			allPaths.add(path);
		}

		iterator = getFilters().iterator();      //- ArrayList
		while (iterator.hasNext())
		{
			Filter filter = (Filter)iterator.next();
			String base = filter.getTopDir();
			try
			{
				// A top folder that cannot be resolved stays as written.
				base = com.ixdaria.afc.util.NameDecoder.getRealPath(base);
			}
			catch (FileNotFoundException e)
			{
			}

			ArrayList bases;
			if ("".equals(base))
			{
				// An empty top folder means the filter covers every drive.
				bases = com.ixdaria.afc.util.DriveUtil.getDrives();
			}
			else
			{
				bases = new ArrayList();
				bases.add(base);
			}

			for (int i=0; i<bases.size(); i++)
			{
				base = (String)bases.get(i);
				File file = new File(base).getParentFile();
				// The trailing separator is removed only when the path has a parent, so roots such
				// as "C:\" and "/" keep theirs.
				if (file != null && base.endsWith(File.separator))
				{
					base = base.substring(0, base.length()-1);
				}

				// The bare "\\" and any path whose parent is "\\" are skipped, so a UNC server
				// name on its own is never added as a scan root.
				if (base.startsWith("\\\\") && ("\\\\".equals(base) || new File(base).getParent().equals("\\\\")))
				{
					continue;
				}

				file = new File(base);
				if (AppConfig.IS_WINDOWS)
				{
					try
					{
						base = file.getCanonicalPath();
					}
					catch (Exception e)
					{
						// If canonicalizing fails, the absolute path is used instead.
						base = file.getAbsolutePath();
					}
				}
				allPaths.add(base);
			}
		}

		// remove duplicated and nested paths
		removeRedundantPaths(allPaths, argCaseSensitive);

		return allPaths;
	}

	/**************************************************************
	 * Opens the source at the specified path and passes it through the stream codec.
	 **************************************************************/
	public final TransferResult transfer(String relPath, long size, boolean isRandom, boolean isTransmission, ResourceSource readers, StatusUpdater monitor, String charset)
		throws IOException, InterruptedException
	{
		// No tee output and a zero window, so the data only goes through the codec.
		return transfer(relPath, size, null, 0, isRandom, isTransmission, readers, monitor, charset);
	}
	public final TransferResult transfer(String relPath, long size, DataOutputStream out, int windowSize, boolean isRandom, boolean isTransmission, ResourceSource readers, StatusUpdater monitor, String charset)
		throws IOException, InterruptedException
	{
	  InputStream in = null;
	  // isTransmission is passed as the binary flag, so it decides which reader openInputStream
	  // picks; a null stream gives a null result.
	  if ((in = openInputStream(relPath, isTransmission, readers, monitor, charset)) == null)
		{
			return null;
		}

		if (in instanceof TextFileInputStream)
		{
			size = ((TextFileInputStream)in).getLength(); // real file size
  	}

		return transfer(in, size, out, windowSize, isRandom);
	}

	public final TransferResult transfer(InputStream in, long size, DataOutputStream out, int windowSize, boolean isRandom)
		throws IOException, InterruptedException
	{
		// Uses the instance's cached codec, so every transfer of this set shares one codec object.
		StreamCodec codec = this.loadCommands();
		
		boolean compress = isRandom;
		// Random mode is set from isRandom only when the codec lacks a compression or an
		// encryption type; the setting stays on the shared codec for the transfers that follow.
		if (!codec.hasCompressionType() || !codec.hasEncryptionType())
		{
			codec.setRandomMode(compress);
		}

		// Send file chunk length
		if (out != null)
		{
			in = new TeeInputStream(in, out, windowSize);
		}

		// When out was given, the codec reads through the tee, so every byte it consumes is also
		// written to out.
		return codec.process(in, size);
	}

	/** Temporary data of the set is kept encrypted when the set's data is. */
	public final boolean useEncryptedRAF()
	{
		return isEncrypted();
	}

	/** How a mail set reaches the Exchange mailboxes: this client's mail sets go through MAPI (the set holds no other mode). */
	public final String getExchangeServerMailMode()
	{
		return "MAPI";
	}

	/** The set's encryption, kept in cache by the set's ID. */
	public final com.ixdaria.afc.io.Crypto getCrypto(com.ixdaria.afc.adt.Profile profile, java.util.Map cache, String path, long size)
	{
		// The cache is keyed by set id and owned by the caller, so each call for the same set
		// reuses the first Crypto built; missing encryption settings give a no-encryption Crypto,
		// and the padding matches loadCommands.
		com.ixdaria.afc.io.Crypto crypto = (com.ixdaria.afc.io.Crypto) cache.get(getId());
		if (crypto == null)
		{
			EncryptionSettings es = getEncryptionSettings();
			crypto = es == null ? com.ixdaria.afc.io.Crypto.createNoEncryption()
				: new com.ixdaria.afc.io.Crypto(es.getKey(), es.getAlgorithm(), es.getMode(), "PKCS7Padding", es.getKeyLength());
			cache.put(getId(), crypto);
		}
		return crypto;
	}

	/** The data of in as it is uploaded: through the set's codec (compressed, encrypted with its key). */
	public final com.ixdaria.afc.io.UserInputStream getUserInputStream(com.ixdaria.afc.io.Crypto crypto, InputStream in,
		com.ixdaria.afc.delta.DeltaOptions options, BackupFileLocal file, String path, long size, Object reader, int deltaBlockSize,
		boolean encryptedRAF, boolean blockData, java.util.Map uploadContext) throws IOException, InterruptedException
	{
		// Runs the input through transfer with no tee and random mode off; the returned stream
		// reports the result's byte count as the raw read size and its count as the total read
		// size.
		final TransferResult result = transfer(in, size, null, 0, false);
		return new com.ixdaria.afc.io.UserInputStream(result)
		{
			public long getRawReadSize() { return result.getBytes(); }
			public long getTotalReadSize() { return result.getCount(); }
		};
	}

	/**
	 * The data of the file at path as it is uploaded: read from the stream given for it, else
	 * through the set's application manager, else from the file.
	 */
	public final com.ixdaria.afc.io.UserInputStream getUserInputStream(String path, boolean isLocalFile, boolean isEFSFile,
		com.ixdaria.afc.io.Crypto crypto, long size, boolean encryptedRAF, InputStream custom, Object reader, String ranges,
		java.util.Map cryptoCache, com.ixdaria.obx.core.backup.file.BackupManager manager, com.ixdaria.afc.delta.DeltaOptions options,
		BackupFileLocal file, boolean blockData, java.util.Map uploadContext) throws IOException, InterruptedException
	{
		// The source is chosen in order: the custom stream, else the manager's stream, else
		// openInputStream as a binary read with no readers, no monitor and an empty charset; a
		// null stream gives null, and the delta block size passed on is -1.
		InputStream in = custom != null ? custom : manager != null ? manager.getInputStream(path) : openInputStream(path, true, null, null, "");
		return in == null ? null : getUserInputStream(crypto, in, options, file, path, size, reader, -1, encryptedRAF, blockData, uploadContext);
	}

	//------------------------------------------------------------
	// file filter methods
	//------------------------------------------------------------

	public final boolean findMatchingEntry(String argFilePath, ArrayList argPaths, String[] matchedBase, boolean argCaseSensitive)
	{
		boolean anything = false;
		String found = "";
		if (argPaths != null)
		{
			for (Iterator iterator = argPaths.iterator(); iterator.hasNext(); )
			{
				String next = (String)iterator.next();
				if (isPathPrefix(argFilePath, next, argCaseSensitive) && argFilePath.length() >= next.length()
					&& found.length() < next.length())  // argFilePath has to be longer than (or equal to) next (String != String)
				{
					String root = argFilePath;
					// The prefix test is confirmed by walking NameDecoder parents up from the path
					// until one equals the entry as a string.
					while(root != null)
					{
						if (argCaseSensitive ? root.equalsIgnoreCase(next) :  root.equals(next))
						{
							found = next;
							anything = true;
							break;
						}
						root = com.ixdaria.afc.util.NameDecoder.getParent(root);
					}
				}
			}
		}

		matchedBase[0] = found;

		return anything;
	}

	/**
	 * Clears isCandidate[0] when a deselected entry covering the path is longer than matchedBase,
	 * so a deeper deselection overrides a shallower selection but not the reverse. With selected
	 * "C:\Data" and deselected "C:\Data\Tmp", "C:\Data\Tmp\f" is excluded (11 characters against
	 * 7); with selected "C:\Data\Tmp\Keep" the same deselection is shorter than 16 and the path
	 * stays selected. It never sets the flag to true.
	 */
	private void applyExclusion(String argFilePath, ArrayList argDeselected, String matchedBase, boolean[] isCandidate, boolean argCaseSensitive)
	{
		if (argDeselected == null)
		{
			return;
		}

		for (Iterator iterator = argDeselected.iterator(); iterator.hasNext(); )
		{
			String next = (String)iterator.next();
			if (isPathPrefix(argFilePath, next, argCaseSensitive) && argFilePath.length() >= next.length()
				&& matchedBase.length() < next.length())   // argFilePath has to be longer than (or equal to) next (String != String)
			{
				String root = argFilePath;
				while(root != null)
				{
					if (com.ixdaria.afc.util.StringSplitter.isEqual(root, next, argCaseSensitive))
					{
						// matchedBase is a local parameter, so this raises the bar only for the
						// remaining entries of this call; the caller's array keeps its value.
						matchedBase = next;
						isCandidate[0] = false;
						break;
					}
					root = com.ixdaria.afc.util.NameDecoder.getParent(root);
				}
			}
		}
	}

	private static boolean isExcludedFile(String s)
	{
		// Off Windows nothing is excluded by this rule.
		if (!AppConfig.IS_WINDOWS)
			return false;
			
		// The drive list is fetched again on every call.
		ArrayList roots = com.ixdaria.afc.util.DriveUtil.getDrives();
		for (int i = 0; i < roots.size(); i++)
		{
			String root = (String)roots.get(i);
			for (int fi = 0; fi < EXCLUDED_FILES.length; fi++)
			{
				String path = root + EXCLUDED_FILES[fi];
				if (path.equalsIgnoreCase(s))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Check whether a File is included by the filters. Returns true if a filter gives the file
	 * status 0 or 1, or status 2 for a directory on a filter with the only flag set.
	 */ 
	public final boolean isFileIncluded(File argFile)
	{
		return isFileIncluded(argFile, AppConfig.IS_WINDOWS);
	}

	/**
	 * Returns true at the first filter that reports the file; a null or missing file, or an empty
	 * filter list, gives false.
	 */
	public final boolean isFileIncluded(File argFile, boolean argCaseSensitive)
	{
		ArrayList filters = getFilters();
		for (Iterator iterator = filters.iterator(); iterator.hasNext(); )
		{
			Filter f = (Filter)iterator.next();
			if (argFile == null || !com.ixdaria.afc.util.NameDecoder.exists(argFile))
				continue;
		
			int s = f.getStatus2(argFile, argCaseSensitive);
			if (s == 0 || s == 1)
			{
				return true;
			}
			else if (s == 2)
			{
				// A status of 2 counts only for a directory on a filter with the only flag set.
				if (argFile.isDirectory() && f.isOnly())
				{
					return true;
				}
			}
		}
		return false;
	}

	public final boolean isProtected(String argPath)
	{
		// The flag follows the platform: true on Windows, where comparisons then ignore case.
		return isProtectedPath(argPath, AppConfig.IS_WINDOWS);
	}

	//------------------------------------------------------------
	// file filter methods
	//------------------------------------------------------------

	public final boolean isProtectedPath(String argPath, boolean argCaseSensitive)
	{
		// The empty skipped list means only the selected and deselected sources are compared.
		return isPartial(argPath, getSelectedSources(), getDeselectedSources(), new ArrayList(), argCaseSensitive);
	}

	public final boolean isPartial(String argPath, ArrayList argSelected, ArrayList argDeselected, ArrayList argSkipped)
	{
		return isPartial(argPath, argSelected, argDeselected, argSkipped, AppConfig.IS_WINDOWS);
	}

	/**
	 * True when argPath lies strictly above a filter's top folder, a selected source or a
	 * deselected source. For "C:\Data\" with selected "C:\Data\Sub", the path is trimmed to
	 * "C:\Data", the source passes the prefix and length tests, and its parent walk reaches
	 * "C:\Data", giving true; "C:\Data\Sub" itself gives false because the source must be strictly
	 * longer.
	 */
	public final boolean isPartial(String argPath, ArrayList argSelected, ArrayList argDeselected, ArrayList argSkipped, boolean argCaseSensitive)
	{
		// Drive roots such as "C:\" keep their backslash, since "C:" alone names the drive's
		// current folder; "\\" and "/" are kept whole as well.
		boolean isDrive = AppConfig.IS_WINDOWS && argPath.endsWith(":\\");
		if (!isDrive && !argPath.equals("\\\\") && !argPath.equals("/"))
		{
			if (argPath.endsWith("\\")) 
			{
				// Remove ending '\'
				argPath = argPath.substring(0, argPath.lastIndexOf("\\"));
			}
			else if(argPath.endsWith("/"))
			{
				// Remove ending '/'
				argPath = argPath.substring(0, argPath.lastIndexOf("/"));
			}
		}

		if (DebugLog.debugEnabled)
		{
			DebugLog.logDebugFiltered("BackupSet", "isPartial", argPath);
		}

		// A status of 2 from the skipped filters ends the check as not partial before any source
		// is compared.
		int filterStatus = checkFilter(argPath, argSkipped, argCaseSensitive);
		if (filterStatus == 2) //- 2 = EXCLUDE CHILD
		{
			if (DebugLog.debugEnabled)
			{
				DebugLog.logDebugFiltered("BackupSet", "isPartial", argPath+" is NOT partial");
			}

			return false;
		}

		// Compare the parents of each filter top directory
		String base1;
		String sub;
		for (Iterator iterator = argSkipped.iterator(); iterator.hasNext(); )
		{
			Filter f = (Filter)iterator.next();
			sub = f.getTopDir();
			// The walk starts at the top folder's parent, so the top folder itself is never
			// partial through this loop.
			base1 = com.ixdaria.afc.util.NameDecoder.getParent(sub);

			while(base1 != null)
			{
				if (com.ixdaria.afc.util.StringSplitter.isEqual(base1, argPath, argCaseSensitive))
				{
					if (DebugLog.debugEnabled)
					{
						DebugLog.logDebugFiltered("BackupSet", "isPartial", argPath+" is partial");
					}

					return true;
				}
				base1 = com.ixdaria.afc.util.NameDecoder.getParent(base1);
			}
		}

		// Start comparing the selected paths (selected folders by user)

		for (Iterator iterator = argSelected.iterator(); iterator.hasNext(); )
		{
			base1 = (String)iterator.next();

			// The length test makes the source strictly deeper than argPath, so a selected path
			// equal to argPath does not make it partial.
			if (isPathPrefix(base1, argPath, argCaseSensitive) && base1.length() > argPath.length())
			{
				String base2 = base1;
				while (base2 != null)
				{
					DebugLog.logDebugFiltered("BackupSet", "isPartial : alselected selected parent", base2);
					if (com.ixdaria.afc.util.StringSplitter.isEqual(base2, argPath, argCaseSensitive))
					{
						if (DebugLog.debugEnabled)
						{
							DebugLog.logDebugFiltered("BackupSet", "isPartial", argPath+" is partial");
						}

						return true;
					}
					base2 = com.ixdaria.afc.util.NameDecoder.getParent(base2);
				}
			}
		}

		// Start comparing the unselected paths (unselected folders by user)

		for (Iterator iterator = argDeselected.iterator(); iterator.hasNext(); )
		{
			base1 = (String)iterator.next();

			if (isPathPrefix(base1, argPath, argCaseSensitive) && base1.length() > argPath.length())
			{
				String base2 = base1; 
				while(base2 != null)
				{
					if (com.ixdaria.afc.util.StringSplitter.isEqual(base2, argPath, argCaseSensitive))
					{
						if (DebugLog.debugEnabled)
						{
							DebugLog.logDebugFiltered("BackupSet", "isPartial", argPath+" is partial");
						}

						return true;
					}

					base2 = com.ixdaria.afc.util.NameDecoder.getParent(base2);
				}
			}
		}

		if (DebugLog.debugEnabled)
		{
			DebugLog.logDebugFiltered("BackupSet", "isPartial", argPath + " is NOT partial");
		}

		return false;
	}

	/** The system state item is not selected in this set. */
	public final boolean isSystemStateExcluded()
	{
		// Goes through isSelectedForBackup, so the set's filters decide first, then its sources.
		return !isSelectedForBackup(SystemStateBackupSet.SYSTEM_STATE_PATH, AppConfig.IS_WINDOWS);
	}

	public final boolean isSelectedProtected(String path)
	{
		// The platform flag is true on Windows, where comparisons then ignore case.
		boolean caseSensitive = AppConfig.IS_WINDOWS;
		
		// Skip the system state path for System State and Exchange backup sets
		if (com.ixdaria.afc.util.StringSplitter.isEqual(path, SystemStateBackupSet.SYSTEM_STATE_PATH, caseSensitive) 
		&& ("System State".equals(getType()) || "Microsoft Exchange Server".equals(getType()))
		)
		{
			// For MS_SYSTEM_STATE and MS_EXCHANGE sets the system state item is reported as not
			// selected here, whatever the sources say.
			return false;
		}
				
		// A path counts when it is selected or merely contains selected or deselected items.
		if (!isProtectedPath(path, caseSensitive) && !isSelectedForBackup(path, caseSensitive))
		{
			return false;
		}		
		return true;	
	}

	public final boolean isSelectedPath(String argPath)
	{
		return isSelectedForBackup(argPath, AppConfig.IS_WINDOWS);
	}

	public final boolean isSelectedForBackup(String argPath, boolean argCaseSensitive)
	{
		// The set's filters decide first; only with no filter decision are the sources compared,
		// with an empty skipped list.
		int filterStatus = checkFilter(argPath, getFilters(), argCaseSensitive);
		if (filterStatus == 0)
		{	//- 0 = INCLUDE
			return true;
		}
		else if (filterStatus == 1)
		{	//- 1 = EXCLUDE
			// Not selected at all
			return false;
		}

		return isSelected(argPath, getSelectedSources(), getDeselectedSources(), new ArrayList());
	}

	public final boolean isSelected(String argPath, ArrayList argSelected, ArrayList argDeselected, ArrayList argSkipped)
	{
		return isSelected(argPath, argSelected, argDeselected, argSkipped, AppConfig.IS_WINDOWS);
	}

	/**
	 * Decides selection for one path: trailing separator trimmed as in isPartial, then the
	 * argSkipped filters, then the longest selected source at or above the path, then any deeper
	 * deselected source. With selected "C:\Data" and deselected "C:\Data\Tmp",
	 * "C:\Data\Report.doc" is selected, "C:\Data\Tmp\x" is not, and "C:\Other" is not because no
	 * selected source covers it.
	 */
	public final boolean isSelected(String argPath, ArrayList argSelected, ArrayList argDeselected, ArrayList argSkipped, boolean argCaseSensitive)
	{
		boolean isDrive = AppConfig.IS_WINDOWS && argPath.endsWith(":\\");
		if (!isDrive && !argPath.equals("\\\\") && !argPath.equals("/"))
		{
			if (argPath.endsWith("\\")) 
			{
				// Remove ending '\'
				argPath = argPath.substring(0, argPath.lastIndexOf("\\"));
			}
			else if(argPath.endsWith("/"))
			{
				// Remove ending '/'
				argPath = argPath.substring(0, argPath.lastIndexOf("/"));
			}
		}
		
		int filterStatus = checkFilter(argPath, argSkipped, argCaseSensitive);
		if (filterStatus == 0)
		{	//- 0 = INCLUDE
			if (DebugLog.debugEnabled)
			{
				DebugLog.logDebugFiltered("BackupSet", "isSelected", argPath+" is selected");
			}
			return true;
		}
		else if (filterStatus == 1)
		{	//- 1 = EXCLUDE
			// Not selected at all
			if (DebugLog.debugEnabled)
			{
				DebugLog.logDebugFiltered("BackupSet", "isSelected", argPath+" is NOT selected");
			}
			return false;
		}

		String[] matchedBase = new String[1];
		// Starts true only when some selected source covers the path.
		boolean[] isCandidate = new boolean[] { findMatchingEntry(argPath, argSelected, matchedBase, argCaseSensitive) };

		// The matched base's length is the bar a deselected entry must exceed to exclude the path.
		applyExclusion(argPath, argDeselected, matchedBase[0], isCandidate, argCaseSensitive);

		if (DebugLog.debugEnabled)
		{
			if (isCandidate[0])
			{
				DebugLog.logDebugFiltered("BackupSet", "isSelected", argPath+" is selected");
			}
			else
			{
				DebugLog.logDebugFiltered("BackupSet", "isSelected", argPath+" is NOT selected");
			}
		}

		return isCandidate[0];
	}

	/**
	 * Removes duplicated paths and paths nested under another path of the list (unless both share the same parent).
	 * The scan restarts after every removal.
	 */
	public final void removeRedundantPaths(List argPaths, boolean argCaseSensitive)
	{
		restart:
		while (true)
		{
			// Each pass compares every pair and, at the first removal, restarts from the top,
			// since removing shifts the indexes; it returns only after a full pass with no
			// removal. On Windows, ["C:\Data", "C:\Data\Sub", "C:\Data"] first loses "C:\Data\Sub"
			// because "C:\Data" is above it, then on the restart the duplicate, leaving
			// ["C:\Data"].
			for(int i = 0; i < argPaths.size(); ++i)
			{
				for(int j = i + 1; j < argPaths.size(); ++j)
				{
					String path1 = (String)argPaths.get(i);
					String path2 = (String)argPaths.get(j);
					File pfile1 = new File(path1);
					File pfile2 = new File(path2);

					if(pfile1.equals(pfile2))
					{
						argPaths.remove(j);
						continue restart;
					}

					// True here means path2 equals path1 or lies above it, so the deeper path1 at
					// index i is dropped; the else branch drops index j when path1 lies above
					// path2.
					if(isPathPrefix(path1, path2, argCaseSensitive))
					{
						// A pair whose parent folders are equal is kept, and scanning moves to the
						// next j without a restart.
						if (pfile2.getParentFile() != null && pfile1.getParentFile() != null && pfile1.getParentFile().equals(pfile2.getParentFile()))
						{
							continue;
						}
						argPaths.remove(i);
						continue restart;
					}
					else if(isPathPrefix(path2, path1, argCaseSensitive))
					{
						if (pfile2.getParentFile() != null && pfile1.getParentFile() != null && pfile1.getParentFile().equals(pfile2.getParentFile()))
						{
							continue;
						}
						argPaths.remove(j);
						continue restart;
					}
				}
			}
			return;
		}
	}

	//------------------------------------------------------------
	// selection analysis methods
	//------------------------------------------------------------

	/**
	 * Returns true if no files or folders have been selected for backup, otherwise false.
	 */
	public final boolean isEmptySelection()
	{
		// Only a set with neither selected sources nor filters can be empty, and even then three
		// cases count as not empty: an MS_SYSTEM_STATE set, an MS_EXCHANGE set whose settings ask
		// for the system state, and a FILE set with shortcut sources.
		if (getSelectedSources().isEmpty() && getFilters().isEmpty())
		{
			String type = getType();
			//if we have system state, do nothing to continue the normal process

			if ("System State".equals(type))
			{
				return false;
			}
			else if ("Microsoft Exchange Server".equals(type))
			{
				if (!"Microsoft Exchange Server".equals(getType()))
				{
					throw new RuntimeException("Method isMSExchangeBackupIncludeSystemState is not available for \"" + getType() + "\" type backup set.");
				}
				// Only MSExchangeSettings can ask for the system state; any other settings leave
				// the set empty.
				AbstractApplicationSettings settings = getApplicationSettings();
				if (settings instanceof MSExchangeSettings && ((MSExchangeSettings)settings).getBackupSystemState())
				{
					return false;
				}
			}

			// allow FILE BackupSet to have no filter at all if it has short cut paths
			if ("FILE".equals(type))
			{
				AbstractApplicationSettings settings = getApplicationSettings();
				if ((settings != null) 
				&&  (settings instanceof FileSettings)
				&&  BackupSrcShortCutManager.hasShortCutPath((FileSettings)settings)
				)
				{
					return false;
				}
			}
			
			return true;
		}
		return false;
	}	

	//------------------------------------------------------------
	// schedule enquire methods 
	//------------------------------------------------------------

	public final TimeZone getTimeZone()
	{
		// With an owner the zone comes from the static UserProfile.getTimeZone; without one it is
		// null, and the schedule methods below pass that null on to the superclass.
		if (owner != null)
		{
			UserProfile profile = owner.getProfile();
			return UserProfile.getTimeZone();
		}
		return null;
	}
	
	public final StartStop getStartStop()
	{
		TimeZone timeZone = getTimeZone();
		return getFirstStartStop(timeZone);
	}

	public final String getCurrentTime()
	{
		TimeZone timeZone = getTimeZone();
		// Formats the current clock time in the set's zone.
		return com.ixdaria.afc.util.DateUtil.format(System.currentTimeMillis(), timeZone);
	}

	public final String getScheduleDescription()
	{
		TimeZone timeZone = getTimeZone();
		// The description is whatever getDeltaDirName gives for the set's zone.
		return getDeltaDirName(timeZone);
	}
	
	public final Collection getScheduleTimes()
	{
		TimeZone timeZone = getTimeZone();
		return getStartStopList(timeZone);
	}

	public final StartStop getLastStartStop()
	{
		TimeZone timeZone = getTimeZone();
		return getLastStartStop(timeZone);
	}

	//------------------------------------------------------------
	// remote management methods 
	//------------------------------------------------------------

	public final boolean isCdpEnabled()
	{
		// Changes only through load or copyInto; callers outside can read it but not set it.
		return cdpEnabled;
	}

	public final boolean isReminderEnabled()
	{
		return reminderEnabled;
	}

	public final boolean isReminderSecondaryEnabled()
	{
		return reminderSecondaryEnabled;
	}

	//------------------------------------------------------------
	// overwrite methods 
	//------------------------------------------------------------

	protected final void preWrite()
	{
		// Each computer-name field is rewritten from its flag in simple mode: flag on stores this
		// computer's name, flag off clears a field naming this computer or "*", anything else is
		// left alone. load followed by preWrite turns a stored "*" into this computer's name,
		// since "*" makes the flag true.
		ScheduleSettings settings = getScheduleSettings();
		if (settings != null)
		{
			settings.setComputerName(resolveSetting(scheduleEnabled, settings.getComputerName(), false));
		}

		AbstractCDPSettings cdps = getCdpSettings();
		if (cdps != null)
		{
			cdps.setComputerName(resolveSetting(cdpEnabled, cdps.getComputerName(), false));
		}

		ReminderSettings reminder = getReminderSettings();
		if (reminder != null)
		{
			reminder.setLogoutComputerName(resolveSetting(reminderEnabled, reminder.getLogoutComputerName(), false));
			reminder.setOfflineComputerName(resolveSetting(reminderSecondaryEnabled, reminder.getOfflineComputerName(), false));
		}
		// The superclass runs last so the set it writes carries the rewritten names.
		super.preWrite();
	}

	/**
	 * Computes the new computer-name value. Simple mode, the one preWrite uses: with current
	 * "PC1", enabled true gives "PC1", enabled false turns "PC1" or "*" into null and keeps "PC2".
	 * Advanced mode treats configured as a comma list: "PC2,PC1,PC3" becomes "PC1,PC2,PC3" when
	 * enabled and "PC2,PC3" when not.
	 */
	private static String resolveSetting(boolean enabled, String configured, boolean advanced)
	{
		String current = AppConfig.getComputerName();
		if (current != null)
		{
			// Trimmed so padding around the name does not stop the case-insensitive match below.
			current = current.trim();
		}

		if (!advanced)
		{
			if (current == null || "".equals(current))
			{
				// An unknown name is stored as "*", which matches every computer when read back by
				// matches.
				current = "*";
			}

			if (enabled) 
			{
				// setting to this client
				return current;
			}
			else if ("*".equals(configured) || current.equalsIgnoreCase(configured))
			{
				// removing from this client
				return null;
			}
			return configured;
		}

		if (current == null || "".equals(current))
		{
			// In advanced mode an unknown name leaves the list as it is.
			return configured;
		}

		// drop this client from the comma separated list
		String remaining;
		String[] names = com.ixdaria.afc.util.StringSplitter.split(configured, ",");
		int index = com.ixdaria.afc.util.StringSplitter.indexOf(names, current, true);
		if (index != -1)
		{
			String[] keeping = com.ixdaria.afc.util.StringSplitter.remove(names, index, 1);
			// Removing the only name gives null rather than an empty string.
			remaining = keeping != null && keeping.length > 0 ? com.ixdaria.afc.util.StringSplitter.join(keeping, ",") : null;
		}
		else
		{
			remaining = configured;
		}

		if (!enabled)
		{
			// removing from this client
			return remaining;
		}

		// setting to this client
		if (remaining != null)
		{
			return com.ixdaria.afc.util.StringSplitter.join(new String[] { current, remaining }, ",");
		}
		return current;
	}

	/**
	 * Builds the client view of a stored configuration: a null configuration gives null; otherwise
	 * the configuration is copied into an instance owned by info, and each flag is true when its
	 * computer name matches this computer.
	 */
	public static BackupSetType load(ProjectInfo info, BackupSet configuration)
	{
		if (configuration == null)
		{
			return null;
		}

		// The cast relies on copyInto returning the instance it was given.
		BackupSetType type = (BackupSetType)configuration.copyInto(new BackupSetType(info));

		ScheduleSettings settings = type.getScheduleSettings();
		if (settings != null)
		{
			// Flags are derived after the copy because the settings read here come from the
			// configuration just copied.
			type.scheduleEnabled = type.matchesCurrent(settings.getComputerName());
		}

		AbstractCDPSettings cdps = type.getCdpSettings();
		if (cdps != null)
		{
			type.cdpEnabled = type.matchesCurrent(cdps.getComputerName());
		}

		ReminderSettings reminder = type.getReminderSettings();
		if (reminder != null)
		{
			// The logout and offline names are matched separately, so each reminder kind can
			// target a different computer.
			type.reminderEnabled = type.matchesCurrent(reminder.getLogoutComputerName());
			type.reminderSecondaryEnabled = type.matchesCurrent(reminder.getOfflineComputerName());
		}

		return type;
	}

	private boolean matchesCurrent(String configured)
	{
		return matchesCurrent(configured, false);
	}

	/**
	 * Advanced mode splits a comma list and is true when any element matches; a null list gives
	 * false.
	 */
	private boolean matchesCurrent(String configured, boolean advanced)
	{
		String current = AppConfig.getComputerName();

		if (!advanced)
		{
			return matches(current, configured);
		}

		String[] multiple = null;
		if (configured != null)
		{
			multiple = com.ixdaria.afc.util.StringSplitter.split(configured, ",");
		}

		if (multiple != null)
		{
			for (String element : multiple)
			{
				if (matches(current, element))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Null, empty or blank names match nothing; "*" matches any computer, even one with no name;
	 * otherwise both sides are trimmed and compared ignoring case, so " pc1 " matches "PC1".
	 */
	private static boolean matches(String current, String configured)
	{
		if (configured == null)
		{
			return false;
		}

		configured = configured.trim();
		if ("".equals(configured))
		{
			return false;
		}

		if (configured.equals("*") || configured.equalsIgnoreCase(current != null ? current.trim() : null))
		{
			return true;
		}
		return false;
	}

	//****************************************************************************************
	// The static methods for BackupSet internal remote destination management
	//****************************************************************************************

	public static String getDestinationKey(AbstractDestination destination, String path)
	{
		// Without a destination the path is returned unchanged.
		if (destination == null)
		{
			return path;
		}
		// For path "/cache" and a destination named "Local" with id "7" this gives
		// "/cache/Local@7" where the separator is "/".
		return (path + File.separator + destination.getName() + '@' + destination.getId());
	}

	//****************************************************************************************
	// BackupSet internal remote method calling routine
	//****************************************************************************************

	public final ArrayList getFilters()
	{
		// Disabled or missing filter settings yield a new empty list, so they behave as no filters
		// wherever getFilters is used.
		FilterSettings filter = getFilterSettings();
		if (filter != null && filter.isEnabled())
		{
			return filter.getFilters();
		}
		return new ArrayList();
	}

	public final AbstractDestination getDestination(String destinationId)
	{
		// The id is trimmed in place, so a blank id is rejected and the message shows the trimmed
		// value.
		if (destinationId == null || "".equals(destinationId = destinationId.trim()))
		{
			throw new RuntimeException("[BackupSet.getDestination] Invalid destination ID: "+destinationId);
		}

		DestinationSettings destinations = getDestinationSettings();
		AbstractDestination destination = null;
		if (destinations != null)
		{
			destination = destinations.findDestination(destinationId);
		}

		if (destination == null)
		{
			// A destination that is not found is an unchecked error, not a null return.
			throw new RuntimeException("[BackupSet.getDestination] Destination not found, ID: "+destinationId);
		}
		
		return destination;
	}

	/** The proxy of the owner's profile (none without an owner or profile). */
	public com.ixdaria.obx.cxp.cloud.ProxySettings getProxySettings()
	{
		UserProfile profile = owner != null ? owner.getProfile() : null;
		return profile != null ? profile.getProxySettings() : null;
	}

	public final IAccessInfo openDestination(String destinationId)
	{
		EncryptionSettings esettings = getEncryptionSettings();
		// Without encryption settings a null key is passed on.
		String encryptionKey = esettings != null ? esettings.getKey() : null;
		
		UserProfile profile = owner != null ? owner.getProfile() : null;

		// The proxy comes from the owner's profile when both exist; exceptions from getDestination
		// pass through.
		return getDestination(destinationId).createAccessInfo(encryptionKey, profile != null ? profile.getProxySettings() : null);
	}

	public final Callback createHandler() throws MSExchangeExpt, MSVMExpt, SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary, SQLServerExpt.VersionMismatch, SystemStateExpt.SystemStateNotAvailable, BackupSetInitException
	{
		// Maps the type name to its handler; both Exchange mail types share ExchangeMailBackupSet,
		// and FILE or any unlisted type gives null.
		String bsetType = getType();

		if ("Microsoft Exchange Server".equals(bsetType))
		{
			return new ExchangeBackupSet(this);
		}
		else if ("Microsoft Exchange Mail".equals(bsetType))
		{
			return new ExchangeMailBackupSet(this);
		}
		else if ("Microsoft Exchange Mail (MAPI)".equals(bsetType))
		{
			return new ExchangeMailBackupSet(this);
		}
		else if ("Microsoft SQL Server".equals(bsetType))
		{
			return new com.alrero.cbs.VssRestorer(this);
		}
		else if ("Oracle Database Server".equals(bsetType))
		{
			return OracleBackupSet.fromProfile(this);
		}
		else if ("MySQL".equals(bsetType))
		{
			return new MySqlBackupSet(this);
		}
		else if ("Lotus Domino".equals(bsetType))
		{
			return new LotusDominoBackupSet(this);
		}
		else if ("Lotus Notes".equals(bsetType))
		{
			return new LotusNotesBackupSet(this);
		}
		else if ("Microsoft Windows Virtualization".equals(bsetType))
		{
			return new HyperVBackupSet(this);
		}
		else if ("VMware Virtualization".equals(bsetType))
		{
			return new VMwareBackupSet(this);
		}
		else if ("System State".equals(bsetType))
		{
			// MS_SYSTEM_STATE prefers SystemStateBackupSet, then DestinationInfo, and gives null
			// when neither reports support.
			if(SystemStateBackupSet.isSupported())
			{
				return new SystemStateBackupSet(this);
			}
			else if(DestinationInfo.isSystemStateSupported())
			{
				return new DestinationInfo(this);
			}
			return null;
		}
		else if ("Microsoft Windows System Backup".equals(bsetType))
		{
			return new DestinationInfo(this);
		}
	
		return null;
	}

	public final ArrayUtil[] getOptions()
	{
		ArrayUtil[] bsoption = null;
		// Same type mapping as createHandler, returning each handler's backup types; the mail
		// types and VMWARE have none.
		String bsetType = getType();

		if ("Microsoft Exchange Server".equals(bsetType))
		{
			bsoption = ExchangeBackupSet.getBackupTypes();
		}
		else if ("Microsoft Exchange Mail".equals(bsetType))
		{
			bsoption = new ArrayUtil[0];
		}
		else if ("Microsoft Exchange Mail (MAPI)".equals(bsetType))
		{
			bsoption = new ArrayUtil[0];
		}
		else if ("Microsoft SQL Server".equals(bsetType))
		{
			bsoption = com.alrero.cbs.VssRestorer.getBackupTypes();
		}
		else if ("Oracle Database Server".equals(bsetType))
		{
			bsoption = OracleBackupSet.getBackupTypes();
		}
		else if ("MySQL".equals(bsetType))
		{
			bsoption = MySqlBackupSet.getBackupTypes();
		}
		else if ("Lotus Domino".equals(bsetType))
		{
			bsoption = LotusDominoBackupSet.getBackupTypes();
		}
		else if ("Lotus Notes".equals(bsetType))
		{
			bsoption = LotusNotesBackupSet.getBackupTypes();
		}
		else if ("Microsoft Windows Virtualization".equals(bsetType))
		{
			bsoption = HyperVBackupSet.getBackupTypes();
		}
		else if ("VMware Virtualization".equals(bsetType))
		{
			bsoption = new ArrayUtil[0]; 
		}
		else if ("System State".equals(bsetType))
		{
			bsoption = SystemStateBackupSet.getBackupTypes();
		}
		else if ("Microsoft Windows System Backup".equals(bsetType))
		{
			bsoption = DestinationInfo.getBackupTypes();
		}
	
		// The result is never null: an unlisted type, or a null from a getBackupTypes call,
		// becomes an empty array.
		if (bsoption == null)
		{
			bsoption = new ArrayUtil[0];
		}

		return bsoption;
	}
	
	//****************************************************************************************
	// BackupSet internal VssSnapshot method calling routine
	//****************************************************************************************

	public final boolean requiresVss()
	{		
		// A schedule that targets this computer makes requiresVss true regardless of the
		// superclass.
		if (scheduleEnabled || super.requiresVss())
		{
			return true;
		}
		
		return false;
	}

	public final boolean isUploadPermission()
	{
		// On a Mac upload permission is always granted.
		if (AppConfig.IS_MAC || super.isUploadPermission())
		{
			return true;
		}
		
		return false;
	}
	
    /**
     * SneakyThrows lets the checked Exception below escape without a throws clause, so callers
     * receive it undeclared; settings that are not FileSettings, null included, throw, whereas
     * getShortcutPaths returns an empty list in that case.
     */
    @SneakyThrows
    public final ArrayList getFileList() {
        AbstractApplicationSettings settings = getApplicationSettings();
        if ((settings != null)
                && (settings instanceof FileSettings)) {
            return BackupSrcShortCutManager.getShortCutPaths((FileSettings) settings);
        }
        throw new Exception("FileSettings = NULL");
    }

    public final BackupSet copy() {
        return loadSources();
    }

    /**
     * Returns a copy through loadSources; Object.clone is not called.
     */
    public final Object clone() {
        return loadSources();
    }

	//------------------------------------------------------------
	// The names the file backup engine uses for this set's values
	//------------------------------------------------------------

	public final String getTypeName() { return getType(); }

	public final String getBackupSetName() { return getName(); }

	public final String getLanLoginName() { return getLanUsername(); }

	public final java.util.ArrayList getSourceList() { return getSelectedSources(); }

	/**
	 * The one-argument form checks the set's own filters first through isSelectedPath, unlike the
	 * five-argument form, which only checks the skipped filters passed to it.
	 */
	public final boolean isSelected(String path) { return isSelectedPath(path); }

	public final com.ixdaria.obx.cxp.cloud.InFileDeltaSettings getDeltaSettings() { return getInFileDeltaSettings(); }

	/** The in-file delta settings, whose block size code the server upload sends. */
	public final com.ixdaria.obx.cxp.cloud.InFileDeltaSettings getSettings() { return getInFileDeltaSettings(); }

	public final com.ixdaria.obx.cxp.cloud.DestinationSettings getBackupDestination() { return getDestinationSettings(); }

	/** How the set runs, as the usage statistics name it: its schedule description. */
	public final String getBackupMethod() { return getScheduleDescription(); }

	/**
	 * Reads the settings directly, so unlike isEncrypted it needs them present; the key itself may
	 * still be null or empty.
	 */
	public final String getEncryptionKey() { return getEncryptionSettings().getKey(); }

	/** The codec the set's data is stored with (compression, encryption key and algorithm). */
	public final StreamCodec getCipher() { return loadCommands(); }

	/** The Exchange option of a mail set: the root its mail paths are shown under. */
	public final String getExchangeSettings() { return getExchangeOption(); }

	/** Where a mail set stages the messages it exports: its temporary folder. */
	public final String getDestinationRoot() { return getTempDir(); }

	/** The folder a change file falls back to when the job's folder is not usable: the set's working folder. */
	public final File getDefaultDirectory() { return new File(getWorkingDir()); }

	/**
	 * How long (ms) one block of a server upload may take before it is sent again:
	 * "com.ixdaria.obc.core.profile.BackupSetType.blockTimeoutMins" minutes, 30 by default.
	 */
	public final long getBaseTime() { return Long.getLong("com.ixdaria.obc.core.profile.BackupSetType.blockTimeoutMins", 30L).longValue() * 60000L; }

	/** A path deselected in this set (and not taken in again by a filter). */
	public final boolean isExcludedPath(String path, boolean caseFlag) { return !isIncluded(path, caseFlag); }

	/** A path a filter of this set excludes. */
	public final boolean isFilteredPath(String path, boolean caseFlag) { return checkFilter(path, getFilters(), caseFlag) == 1; }

	/** A file that is never backed up (the system's page files). */
	public final boolean isExcludedFile(File file, boolean caseFlag) { return isExcludedFile(file.getPath()); }

	/**
	 * A null directory gives false.
	 */
	public static boolean isValidDirectory(File dir) { return dir != null && dir.isDirectory(); }

	/** The checksum file of an entry in the job's checksum folder ("local-" for the local copy of a set). */
	public static File getChecksumFile(String name, boolean localCopy, String dir) { return new File(dir, (localCopy ? "local-" : "") + name + ".chk"); }

	/** The delta file of an entry in the job's checksum folder. */
	public static File getDeltaFile(String name, boolean localCopy, String dir) { return new File(dir, (localCopy ? "local-" : "") + name + ".delta"); }

	/** Before a file is read for upload: the thread must not have been interrupted (the job is stopping). */
	public static void ensureReady() throws InterruptedException
	{
		// Thread.interrupted clears the flag, so after one throw a second call returns normally
		// unless the thread is interrupted again.
		if (Thread.interrupted()) throw new InterruptedException("[BackupSetType.ensureReady] Backup stopped");
	}

	/** Before a server upload works out its blocks: lets the other upload threads run first. */
	public static void prepare()
	{
		// Only a hint to the scheduler; the thread may carry on at once.
		Thread.yield();
	}

	// The names the backup commands use for this set's values and checks

	/** The log folder of the set: &lt;home&gt;/&lt;set id&gt;/log. */
	public final File getLogDir() { return com.alrero.backupcmd.JobLogger.getLogFolder(getId(), getContext()); }

	/** The user the set belongs to (the login name of the profile). */
	public final String getOwnerName() { return getContext().getProfile().getLoginName(); }

	public final boolean hasNoSelection() { return isEmptySelection(); }

	/** A set whose default delta type is full ("F") sends every changed file whole. */
	public final boolean isFullBackup() { return "F".equals(getInFileDeltaSettings().getDefaultDeltaType()); }

	public final boolean isVssEnabled() { return requiresVss(); }

	/**
	 * The scan roots from getSelectedPaths, with files replaced by folders and nested paths
	 * removed, not the raw selected sources that getBackupSources returns.
	 */
	public final ArrayList getSources(boolean caseFlag) { return getSelectedPaths(caseFlag); }

	public final ArrayList getBackupSources() { return getSelectedSources(); }

	/**
	 * Starts empty; copyInto does not carry it over, and setResolvedSources replaces it with a new
	 * list copied from its argument.
	 */
	private ArrayList resolvedSources = new ArrayList();

	/** The sources the last run resolved (selected paths and filter top folders that exist). */
	public final void setResolvedSources(ArrayList sources, boolean caseFlag) { resolvedSources = new ArrayList(sources); }

	/**
	 * Returns the field itself, so changes made by a caller show in later calls.
	 */
	public final ArrayList getResolvedSources() { return resolvedSources; }

	/** The shortcut sources (desktop, documents, ...) a file set selects, resolved to paths. */
	public final ArrayList getShortcutPaths()
	{
		// Sets without file settings get an empty list rather than the exception getFileList
		// throws.
		return getApplicationSettings() instanceof com.ixdaria.obx.cxp.cloud.FileSettings
			? com.ixdaria.obc.core.bset.file.BackupSrcShortCutManager.getShortCutPaths((com.ixdaria.obx.cxp.cloud.FileSettings) getApplicationSettings())
			: new ArrayList();
	}

	/** The folder of the set's CDP queue files. */
	public final File getCdpDir() { return new File(getWorkingDirectory(), getId()); }

	/** A path that is one of the set's selected sources. */
	public final boolean isSourcePath(String path) { return getSelectedSources().contains(path); }

	/** A path that lies under one of the set's selected sources. */
	public final boolean isInSourcePath(String path)
	{
		for (Iterator it = getSelectedSources().iterator(); it.hasNext(); )
		{
			String s = (String) it.next();
			// A strict string test: the path must be longer than the source and continue with a
			// separator right after it, unless the source already ends in one. Source "C:\Data"
			// covers "C:\Data\x" but not "C:\Database" or "C:\Data" itself, and the comparison
			// keeps case on every platform.
			if (path.startsWith(s) && path.length() > s.length() && (s.endsWith(File.separator) || path.charAt(s.length()) == File.separatorChar)) return true;
		}
		return false;
	}

	public static boolean isDirExist(File dir) { return dir.isDirectory(); }

	public static boolean isDirWritable(File dir) { return dir.isDirectory() && dir.canWrite(); }

	/**
	 * The directory must both exist and be readable.
	 */
	public static boolean isAccessible(File dir) { return dir.exists() && dir.canRead(); }

	public static boolean isWritable(File dir) { return dir.canWrite(); }

	/** Whether indexes are kept in the legacy form ("com.ixdaria.obc.core.profile.BackupSetType.legacyIndex"). */
	public static boolean isLegacyIndex() { return Boolean.getBoolean("com.ixdaria.obc.core.profile.BackupSetType.legacyIndex"); }

	/** After a job: runs the clean-up actions its parts registered. */
	public static void cleanup() { com.alrero.backupcmd.ResourceCleaner.cleanUp(); }

	/** The user the set belongs to (getOwnerName). */
	public final String getOwner() { return getOwnerName(); }
}
