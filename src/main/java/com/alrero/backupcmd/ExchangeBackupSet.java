package com.alrero.backupcmd;

import com.alrero.backup.ExchangeDatabaseHandler;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.MSExchangePSManager;
import com.ixdaria.afc.util.DateTimeUtil;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.afc.util.TempFileHelper;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.InvalidPlatformException;
import com.ixdaria.afc.vssdatabase.LibraryPathException;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSNotInstalledException;
import com.ixdaria.afc.vssdatabase.VssDatabaseInfo;
import com.ixdaria.afc.vssdatabase.VssDatabaseSet;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.ani.util.NativeFile;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.DownloadFileList;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.RestorePathTable;
import com.ixdaria.obc.core.rset.file.PathMapping;
import com.ixdaria.obc.core.rset.file.RestoreContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Facade class for Exchange
 * <p>
 * A backend interface to expose Exchange objects to OBM/ACB on all levels.
 * The parts exposed by this interface are determined by MSExchangeBackupManager.
 *
 */
public final class ExchangeBackupSet implements Callback, ExchangeDatabaseHandler
{
	/**
	 * Shared localized message source for every event text and exception text built in this class.
	 */
	private static final ObcRes messages = ProjectInfo.getResources();

	/**
	 * Backup types offered to callers as value and label pairs: only DATABASE (full) and LOG
	 * (incremental), although setBackupType also accepts COPY and DIFFERENTIAL.
	 */
	private static ArrayUtil[] backupTypes = new ArrayUtil[] {
		new ArrayUtil("DATABASE", messages.getMessage("BTYPE_MSEX_FULL")),
		new ArrayUtil("LOG", messages.getMessage("BTYPE_MSEX_INCREMENTAL")),
	};

	/**
	 * The Exchange manager through which every query, creation, rename, move, dismount and the
	 * actual restore go; setBackupManager or setVssBasic can replace it.
	 */
	private MSExchangeBackupManager backupManager;
	private IVSSBasic.BackupOption backupOption;
	private IVSSBasic.RestoreOption restoreOption;
	private VSSDatabaseEvent event;
	/**
	 * Reset to false at the start of restore and listFiles; set only through the static setDirty
	 * helper and read through isDirty.
	 */
	private boolean dirty = false;

	/**
	 * cleanWorkingDir hands this helper the working directory and the current timestamp.
	 */
	private TempFileHelper cleaner = new TempFileHelper();
	/**
	 * Incremented on each createTimestampedFile call, but not used in the generated name.
	 */
	private int counter = 0;
	private String workingDir;			// working directory for cache
	/**
	 * Each constructor sets only one of backupSet and restoreSet, and checkSelection picks its
	 * mode from whichever is non-null.
	 */
	private BackupSetType backupSet = null;
	private RestoreSet restoreSet = null;
	/**
	 * Path table of the restore: its base path is the target storage group or database name, and
	 * it also holds per-extension folder mappings and the database map; the restore constructor
	 * requires it.
	 */
	private RestorePathTable restoreLocation = null;
	/**
	 * Start time of the run; the restore constructor leaves it at 0 until setContext or init sets
	 * it.
	 */
	private long timestamp;
	/**
	 * Code set by setBackupType: 0 for DATABASE, 1 for COPY, 2 for LOG, 3 for DIFFERENTIAL.
	 */
	private int backupType = 0;
	/**
	 * Returned by getRestoreDir, and by getDir on a DAG; only the restore constructor sets it, so
	 * it is null in backup mode.
	 */
	private String restoreDir;
	/**
	 * Result list of listFiles: it is cleared on each call and filled by convertFileToBackupFile,
	 * so callers should not hold it across calls.
	 */
	private ArrayList fileList = new ArrayList();

	/**
	 * Every path checkSelection accepted in backup mode, in call order, with repeats when the same
	 * path is checked again.
	 */
	private ArrayList selectedPaths = new ArrayList();
	/**
	 * Set by restore when the target GUID differs from the backed-up GUID, ignoring case; a true
	 * value makes restore call redirectRestoredLogs.
	 */
	private boolean guidChanged = false;

	/**
	 *
	 * ExchangeBackupSet Constructor
	 * <p>
	 * @param bset - the BackupSet of the data source
	 * @throws MSExchangeExpt default exception class
	 */
	public ExchangeBackupSet(BackupSetType bset)
			throws MSExchangeExpt
	{
		// Starts with an empty working directory, the current time as timestamp and a fresh event
		// sink; setContext or init replaces all three before the working directory is used.
		this(bset, "", System.currentTimeMillis(), new VSSDatabaseEvent());
	}

	/**
	 *
	 * ExchangeBackupSet Constructor
	 * <p>
	 * @param bset - the BackupSet of the data source
	 * @param workingDir - temporary cache directory for Exchange objects
	 * @param timestamp - timestamp at start of backup
	 * @param event - the callback object
	 * @throws MSExchangeExpt default exception class
	 */
	private ExchangeBackupSet(BackupSetType bset, String workingDir, long timestamp,
		VSSDatabaseEvent event)
			throws MSExchangeExpt
	{
		new ManagerHook(this);
		backupOption = new BackupOptionImpl(this);
		restoreOption = new RestoreOptionImpl(this);

		if (bset == null)
		{
			throw new IllegalArgumentException("" +
					"[MSExchangeBackupMgr.constructor] Backup set cannot be null.");
		}
		this.backupSet = bset;
		this.workingDir = workingDir;
		this.timestamp = timestamp;
		this.event = event;

		// The manager is keyed by plugin GUID and backup set id; createBackupManager turns any
		// start-up failure into a localized MSExchangeExpt.
		backupManager = createBackupManager(bset.getPluginGuid(), bset.getId());
	}

	/**
	 *
	 * ExchangeBackupSet Constructor for restore only
	 * <p>
	 *
	 * @param rset		the restore set that the downloadset belongs to
	 * @param mapping	the VSS mapping
	 * @param workDir	temporary working dir for restore
     * @param restoreDir the actual restore location
	 * @param event		the event call back
	 * @throws MSExchangeExpt	If there is problem when retriving information form Exchange, it will throw this exception.
	 */
	public ExchangeBackupSet(RestoreSet rset, RestorePathTable mapping,
		String workDir, String restoreDir, VSSDatabaseEvent event)
			throws MSExchangeExpt
	{
		new ManagerHook(this);
		backupOption = new BackupOptionImpl(this);
		restoreOption = new RestoreOptionImpl(this);

		if (rset == null)
		{
			throw new IllegalArgumentException("" +
					"[MSExchangeBackupMgr.constructor] Restore set cannot be null.");
		}
		this.restoreSet = rset;

		if (mapping == null)
		{
			throw new IllegalArgumentException("" +
					"[MSExchangeBackupMgr.constructor] RestoreLocation.VSS is required.");
		}
		this.restoreLocation = mapping;

		// Restore mode leaves the timestamp at 0, so cleanWorkingDir and createTimestampedFile use
		// 0 unless setContext runs first.
		this.workingDir = workDir;
		this.event = event;

		// Here the manager is keyed by the restore set's backup set type and label, not by plugin
		// GUID and id.
		backupManager = createBackupManager(rset.getBackupSetType(), rset.getBackupSetLabel());
        
        this.restoreDir = restoreDir;
	}

	/**
	 * Set the timestamp, working directory and communication object
	 * <p>
	 * @param workingDir - temporary cache directory for Exchange objects
	 * @param timestamp - timestamp at start of backup
	 * @param event - the callback object
	 */
	public final void setContext(String workingDir, long timestamp, VSSDatabaseEvent event)
	{
		// Replaces all three values together; the sets, path table and restore directory stay as
		// the constructor left them.
		this.workingDir = workingDir;
		this.timestamp = timestamp;
		this.event = event;
	}

	/**
	 * Turns each manager start-up failure into an MSExchangeExpt with a readable message. A native
	 * DLL load failure gives the 32-bit message, and both a missing Exchange and a missing VSS
	 * give the not-installed message. A version mismatch, an unloadable library and an unsupported
	 * version each keep their own text, and the last two carry the cause's message.
	 */
	private static MSExchangeBackupManager createBackupManager(String pluginGUID, String backupSetID)
		throws MSExchangeExpt
	{
		try
		{
			return MSExchangeBackupManager.getInstance(pluginGUID, backupSetID);
		}
		catch (MSExchangeExpt.ExchangeFailLoadNativeDll e)
		{
			throw new MSExchangeExpt(messages.getMessage("BS_FAIL_RUN_32_BIT", MSExchangeBackupManager.getExchangeDisplayName(backupSetID)));
		}
		catch (MSExchangeExpt.ExchangeNotInstalled e)
		{
			throw new MSExchangeExpt(messages.getMessage("BS_MSEXCHANGE_NOT_INSTALLED"));
		}
		catch (VSSNotInstalledException e)
		{
			throw new MSExchangeExpt(messages.getMessage("BS_MSEXCHANGE_NOT_INSTALLED"));
		}
		catch (MSExchangeExpt.ExchangeVersionMismatch e)
		{
			throw new MSExchangeExpt(messages.getMessage("BS_EXCHANGE_VERSION_MISMATCH"));
		}
		catch (LibraryPathException e)
		{
			throw new MSExchangeExpt(messages.getMessage("UNABLE_LOAD_DLL", e.getMessage()));
		}
		catch (MSExchangeExpt.ExchangeVersionNotSupportExpt e)
		{
			throw new MSExchangeExpt(messages.getMessage("BS_MSEXCHANGE_VERSION_NOT_SUPPORTED", e.getMessage()));
		}
	}

	/**
	 * Get the backup manager of this class
	 * <p>
	 * @return MSExchangeBackupManager - the MS Exchange object backup manager
	 */
	public final MSExchangeBackupManager getBackupManager()
	{
		return this.backupManager;
	}

	public final void setBackupManager(MSExchangeBackupManager backupManager)
	{
		this.backupManager = backupManager;
	}

	/**
	 * Get the BackupOptionImpl of this class
	 * <p>
	 * @return BackupOption - the backup option of MS Exchange objects
	 */
	public final IVSSBasic.BackupOption getBackupOption()
	{
		return backupOption;
	}

	/**
	 * Clean all temporary files of this class from planned work directory
	 */
	public final void cleanWorkingDir()
	{
		File dir = new File(workingDir);
		// The whole working directory is handed over along with this run's timestamp.
		cleaner.cleanup(dir, true, timestamp);
	}

	/**
	 * <p>
	 * Selection checking of either backup or restore.
	 *
	 * @param path Exchange object's path
	 * @return true if selected, false otherwise
	 */
	public final boolean checkSelection(String path)
	{
		// Backup mode takes precedence if both sets exist. The manager first translates the path
		// into the form the set stores; the path is accepted if it is protected or selected, and
		// each accepted path is recorded in selectedPaths.
		if (backupSet != null)
		{
			path = backupManager.getSelectionPath(path);

			boolean isProtected = backupSet.isProtected(path);
			boolean isSelected = backupSet.isSelectedPath(path);
			boolean isSelect = isProtected || isSelected;
			if (isSelect)
			{
				selectedPaths.add(path);
			}

			return isSelect;
		}
		else if (restoreSet != null)
		{
			// Restore mode accepts a path the user selected or one the restore set already knows,
			// and records nothing.
			path = backupManager.getSelectionPath(path);
			boolean isSelected = this.restoreSet.isSelected(path);
			boolean isAddSet = this.restoreSet.isKnownPath(path);
			if ( isSelected || isAddSet)
			{
				return true;
			}

			return false;
		}

		return false;
	}

	public final String getWorkingDir(String schedule)
	{
		// An empty schedule returns the working directory itself; otherwise the schedule is
		// appended as a subfolder, so C:\work and S1 give C:\work\S1 on Windows. A null schedule
		// is not treated as empty, and the result ends in a folder named null.
		if ("".equals(schedule))
		{
			if (MSExchangeBackupManager.DEBUG)
			{
				System.out.println("[getWorkingDir] " + workingDir);
			}
			return workingDir;
		}

		if (MSExchangeBackupManager.DEBUG)
		{
			System.out.println("[getWorkingDir] " + workingDir + File.separator + schedule);
		}
		return workingDir + File.separator + schedule;
	}

	public final int getBackupType()
	{
		return backupType;
	}

	/**
	 * An unrecognised or null value leaves the current backupType unchanged.
	 */
	public final void setBackupType(String type)
	{
		if ("DATABASE".equals(type))
		{
			backupType = 0;
		}
		else if ("COPY".equals(type))
		{
			backupType = 1;
		}
		else if ("LOG".equals(type))
		{
			backupType = 2;
		}
		else if ("DIFFERENTIAL".equals(type))
		{
			backupType = 3;
		}
	}

    /**
     * Restore the Exchange data source
     *
     * @param dSet		the selected download set in UI
     * @param ctx		the context in UI including the user's selection
     */
    public synchronized void restore(DownloadFileSet dSet, RestoreContext ctx)
            throws InvalidPlatformException, IOException
    {
        // Tags stored in dismountedDbs that tell the final block whether to resume an entry (a
        // suspended DAG copy) or mount it (a dismounted database).
        final String DISMOUNT = "DISMOUNT";
        final String SUSPEND = "SUSPEND";

        dirty = false;

		String name = dSet.getName();
		// The decoded name is the GUID of the backed-up storage group or database; it is also
		// passed to the manager's restore.
		String decodedName = NameDecoder.decode(name);
        NameDecoder.toWindowsPath(name);

        String type = dSet.getExtType();

        HashMap dismountedDbs = new HashMap();

        // collect files to be restored, including the xmls such as database guid, mailbox guid
        File dsetDir = new File(workingDir, name);
        String dirPath = dsetDir.getAbsolutePath();
        // Each file FolderIterator reports under workingDir/name is added by absolute path;
        // DownloadFileList later yields from these the config file name, the parameter file path
        // and the files to move.
        FolderIterator itr = FolderIterator.create(dirPath);
        
        DownloadFileList files = new DownloadFileList("");

        while (itr.hasNext())
        {
            String sourcePath = (String)itr.next();
            File source = new File(dirPath, sourcePath);

            files.add(source.getAbsolutePath());
        }

		// COM is initialised before any Exchange work and released in the outer finally; without
		// WindowsUtil, restore fails here, before anything is dismounted.
		WindowsUtil wu = ProjectInfo.getWindowsUtil();
		if (wu != null)
		{
			wu.CoInitializeEx(0);
		}
		else
		{
			throw new IOException("Failed to load WindowsUtil");
		}

		try
		{
			VssDatabaseSet vssDb = new VssDatabaseSet(type, name, dSet.getDisplayName(), dSet.getFilePermission());
			ArrayList descriptors = vssDb.getDescriptors();
			ArrayList databases = vssDb.getDatabases();

			// The folder mapping is built from the set's descriptors and databases only when the
			// path table asks for it.
			if (restoreLocation.needsMapping())
			{
				restoreLocation.buildMapping(dSet.getDisplayName(), descriptors, databases);
			}
			// The base path is the target name: the storage group name in the storage group
			// branch, and the database name otherwise.
			String targetStorageGroupName = restoreLocation.getBasePath();

			// Local XML options string; it shadows the restoreOption field, and the manager's
			// restore call below receives both.
			String restoreOption = "";

			if ("STORAGE_GROUP_TYPE".equals(type))
			{
				String optionLeftTag = "<STORAGE_GROUP_RESTORE_OPTIONS>";
				String optionRightTag = "</STORAGE_GROUP_RESTORE_OPTIONS>";

				String db = "";
				String guidXml = "";


				// The first match is found by comparing only the GUID, case-sensitively.
				String guid = decodedName;
				ArrayList nodes = backupManager.getStorageGroup();
				MSExchangePSManager.StorageGroupNode node = null;
				for (Iterator iter = nodes.iterator(); iter.hasNext(); )
				{
					MSExchangePSManager.StorageGroupNode item = (MSExchangePSManager.StorageGroupNode)iter.next();
					// guid (both as original and target) is not changed
					if (item.getGuid().equals(guid))
					{
						node = item;
						break;
					}
				}

				// The .chk and .log mappings give the check-file folder and the log folder used to
				// create or move the group.
				PathMapping objChk = restoreLocation.getEntry(".chk");
				PathMapping objLog = restoreLocation.getEntry(".log");

				// With no GUID match, a new group is created under the target name, but only if no
				// existing group already has that name.
				if (node == null)
				{
					// check name
					for (Iterator iter = nodes.iterator(); iter.hasNext(); )
					{
						MSExchangePSManager.StorageGroupNode item = (MSExchangePSManager.StorageGroupNode)iter.next();

						if (item.getName().equals(targetStorageGroupName))
						{
							node = item;
						}
					}

					// name existed -- do not restore to this name...
					if (node != null)
					{
						throw new InvalidPlatformException(messages.getMessage("EXCHANGE_ANOTHER_SG_CONTAIN_SAME_NAME"));
					}

					event.fireInfoEvent(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("BS_CREATE_STORAGE_GROUP"), targetStorageGroupName));

					// After the group is created, the manager is renewed and the groups are read
					// again; if the name is still not found, creation is reported as failed.
					backupManager.CreateStorageGroup(targetStorageGroupName, objChk.getPath(), objLog.getPath(), false);

					backupManager.renew(restoreSet.getBackupSetType(), restoreSet.getBackupSetLabel());

					// check the SG has been really created
					nodes = backupManager.getStorageGroup();
					for (Iterator iter = nodes.iterator(); iter.hasNext(); )
					{
						MSExchangePSManager.StorageGroupNode item = (MSExchangePSManager.StorageGroupNode)iter.next();
						if (item.getName().equals(targetStorageGroupName))
						{
							node = item;
							break;
						}
					}

					if (node == null)
					{
						throw new InvalidPlatformException(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("BS_CREATE_STORAGE_GROUP"), targetStorageGroupName) + " " + messages.getMessage("BS_FAILED"));
					}
				}
				else
				{
					// ask user whether to overwrite it?
					if (restoreLocation.isConfirmOverwrite())
					{
						// When confirmation is needed, the user is prompted. NO logs a message and
						// returns, and the finally blocks still run with nothing to remount.
						// UNKNOWN is an error, and any other answer continues.
						OverwriteChoice choice = ctx.prompt(
							3,
							new String[]
							{
								messages.getMessage("EXCHANGE_OVERWRITE_EXISTING_SG", new StringBuffer().append(node.getName()).append("(").append(guid).append(")").toString())
							}
						);
						if (OverwriteChoice.NO == choice)
						{
							event.fireInfoEvent(messages.getMessage("BS_GENERAL_MSG", null, targetStorageGroupName));
							return;
						}
						else if (OverwriteChoice.UNKNOWN == choice)
						{
							throw new RuntimeException("[MSExchangeBackupMgr.restore] User option cannot be unknown.");
						}
					}

					// Trailing separators are trimmed from all four paths so that D:\SG\ and D:\SG
					// compare equal.
					String edbPath = node.getEdbFilePath();
					String logPath = node.getLogFolderPath();
					String chk = objChk.getPath();
					String log = objLog.getPath();

					// remove the ending path separator for later comparation
					if (edbPath.endsWith(File.separator))
					{
						edbPath = edbPath.substring(0, edbPath.length() - 1);
					}
					if (logPath.endsWith(File.separator))
					{
						logPath = logPath.substring(0, logPath.length() - 1);
					}
					if (chk.endsWith(File.separator))
					{
						chk = chk.substring(0, chk.length() - 1);
					}
					if (log.endsWith(File.separator))
					{
						log = log.substring(0, log.length() - 1);
					}

					// if target Storage Group name != source, rename the target
					if (!targetStorageGroupName.equals(node.getName()))
					{
						backupManager.renameInstance(guid, targetStorageGroupName, "STORAGE_GROUP_TYPE");
					}

					// if either path differs, move the Storage Group
					if (!chk.equals(edbPath) || !log.equals(logPath))
					{
						backupManager.moveStorageGroupPath(guid, chk, log);
					}
				}

				// build xml even guid not chg
				guidXml = "<STORAGE_GROUP_GUID_ORIGINAL>" + guid + "</STORAGE_GROUP_GUID_ORIGINAL>" +
						  "<STORAGE_GROUP_GUID_TARGET>" + node.getGuid() + "</STORAGE_GROUP_GUID_TARGET>";
				// False whenever the group was found by its GUID; for a newly created group it
				// depends on the GUID Exchange assigned.
				guidChanged = !guid.equalsIgnoreCase(node.getGuid());

				/////////////////////////////
				// resolve the databases

				for (Iterator iter = restoreLocation.getDatabaseMap().entrySet().iterator();
					iter.hasNext(); )
				{
					Map.Entry pair = (Map.Entry)iter.next();
					VssDatabaseInfo db2 = (VssDatabaseInfo)pair.getValue();

					String databaseName = db2.getName();
					String databaseType = db2.getType();
					String databasePath = db2.getEdbPath();

					MSExchangePSManager.MailboxDatabaseNode dbNode = this.findDatabaseByGuid(db2.getGuid(), databaseType);
					if (dbNode == null)
					{
						// The database is created with an empty log location, inside the target
						// storage group, then found by name after the manager is renewed.
						this.createDatabase(databaseName, databasePath, "" /* create under the defined Storage Group */, targetStorageGroupName, databaseType);

						backupManager.renew(restoreSet.getBackupSetType(), restoreSet.getBackupSetLabel());
						dbNode = this.findDatabaseByName(databaseName, databaseType);

						if (dbNode == null)
						{
							throw new InvalidPlatformException(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("BS_CREATE_DATABASE"), databaseName) + " " + messages.getMessage("BS_FAILED"));
						}
					}
					else
					{
						String sdbPath = dbNode.getEdbFilePath();
						String tdbPath = databasePath;

						if (sdbPath.endsWith(File.separator))
						{
							sdbPath = sdbPath.substring(0, sdbPath.length() - 1);
						}
						if (tdbPath.endsWith(File.separator))
						{
							tdbPath = tdbPath.substring(0, tdbPath.length() - 1);
						}

						// rename the database if its name differs, ignoring case
						if (!databaseName.equalsIgnoreCase(dbNode.getName()))
						{
							backupManager.renameInstance(dbNode.getGuid(), databaseName, databaseType);
						}

						// move the database if its path differs, ignoring case
						if (!tdbPath.equalsIgnoreCase(sdbPath))
						{
							// The move is addressed by storage group and database name rather than
							// GUID, with an empty log argument.
							backupManager.moveDatabasePath(targetStorageGroupName,  databaseName, tdbPath, "");
						}
					}

					// build db xml
					String guidXml2 = "<DATABASE_GUID_ORIGINAL>" + db2.getGuid() + "</DATABASE_GUID_ORIGINAL>" +
									  "<DATABASE_GUID_TARGET>" + dbNode.getGuid() + "</DATABASE_GUID_TARGET>";
					guidXml2 = "<DATABASE>" + guidXml2 + "</DATABASE>";
					db += guidXml2;

					// set dismount for all databases under the selected Storage Group
					event.fireDismountDatabaseEvent(databaseName);
					// Every database of the group is dismounted and recorded as DISMOUNT under its
					// name, so the final block mounts it again even if a later step fails.
					this.backupManager.dismountDatabase(dbNode.getGuid(), "PUBLIC_FOLDER_DATABASE_TYPE".equals(db2.getType()));
					
					dismountedDbs.put(databaseName, DISMOUNT);
				}

				// construct options
				restoreOption +=
					optionLeftTag +
					guidXml +
					db +
					optionRightTag;
			}





			else	// databases
			{
				// Standalone mailbox or public folder database: the .edb mapping gives the folder
				// and file name, and the .log mapping gives the log folder.
				MSExchangePSManager.MailboxDatabaseNode dbNode;

				String guidXml;

				String guid = decodedName;

				// the .edb file path is formed from the mapped folder and the .edb file name
				PathMapping objChk = restoreLocation.getEntry(".edb");
				PathMapping objLog = restoreLocation.getEntry(".log");

				dbNode = this.findDatabaseByGuid(guid, type);

				// For example, an .edb mapping with folder D:\DB and file name Mail1.edb gives
				// D:\DB\Mail1.edb.
				String edbFile = new File(objChk.getPath(), objChk.getFileName()).getAbsolutePath();
				String logDir = objLog.getPath();

				// With no GUID match, restore fails if a database of this type already has the
				// target name. Otherwise it creates the database outside any storage group, with
				// the mapped EDB file and log folder, renews the manager and finds the database by
				// name.
				if (dbNode == null)
				{
					dbNode = this.findDatabaseByName(targetStorageGroupName, type);
					if (dbNode != null)
					{
						throw new InvalidPlatformException(messages.getMessage("EXCHANGE_ANOTHER_DB_CONTAIN_SAME_NAME"));
					}

					this.createDatabase(targetStorageGroupName,
										edbFile,
										logDir,
										"" /* create outside the Storage Group */,
										vssDb.getType());

					backupManager.renew(restoreSet.getBackupSetType(), restoreSet.getBackupSetLabel());
					dbNode = this.findDatabaseByName(targetStorageGroupName, type);
					if (dbNode == null)
					{
						throw new InvalidPlatformException(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("BS_CREATE_DATABASE"), targetStorageGroupName) + " " + messages.getMessage("BS_FAILED"));
					}
				}
				else
				{
					// ask user whether to overwrite it?
					if (restoreLocation.isConfirmOverwrite())
					{
						OverwriteChoice choice = ctx.prompt(
							3,
							new String[]
							{
								messages.getMessage("EXCHANGE_OVERWRITE_EXISTING_DB", new StringBuffer().append(dbNode.getName()).append("(").append(guid).append(")").toString())
							}
						);
						if (OverwriteChoice.NO == choice)
						{
							event.fireInfoEvent(messages.getMessage("BS_GENERAL_MSG", null, targetStorageGroupName));
							return;
						}
						else if (OverwriteChoice.UNKNOWN == choice)
						{
							throw new RuntimeException("" +
									"[MSExchangeBackupMgr.restore] User option cannot be unknown.");
						}
					}

					// Only the log paths are trimmed; the EDB values are full file paths and are
					// compared as they are.
					String edbPath = dbNode.getEdbFilePath();
					String logPath = dbNode.getLogFolderPath();

					// remove the ending path separator for later comparation
					if (logPath.endsWith(File.separator))
					{
						logPath = logPath.substring(0, logPath.length() - 1);
					}
					if (logDir.endsWith(File.separator))
					{
						logDir = logDir.substring(0, logDir.length() - 1);
					}

					// if target name is not the same as source, do a rename -- ignore case just OK
					if (!dbNode.getName().equalsIgnoreCase(targetStorageGroupName))
					{
						backupManager.renameInstance(guid, targetStorageGroupName, dbNode.getType());
					}

					// move the database if either path differs, ignoring case
					if (!edbFile.equalsIgnoreCase(edbPath) ||
						!logDir.equalsIgnoreCase(logPath))
					{
						backupManager.moveDatabasePath("", dbNode.getGuid(), edbFile, logDir);
					}
				}

				// build xml even guid not chg -- for easy process
				guidXml = "<DATABASE_GUID_ORIGINAL>" + guid + "</DATABASE_GUID_ORIGINAL>" +
						  "<DATABASE_GUID_TARGET>" + dbNode.getGuid() + "</DATABASE_GUID_TARGET>";
				guidXml = "<DATABASE_RESTORE_OPTIONS>" + guidXml + "</DATABASE_RESTORE_OPTIONS>";

				// construct options
				restoreOption +=
					guidXml;

				// False whenever the database was found by its GUID; for a newly created one it
				// depends on the GUID Exchange assigned.
				guidChanged = !guid.equalsIgnoreCase(dbNode.getGuid());


				// for DAG, suspend the database copies on the other servers
				if (backupManager.isDAGType())
				{
					String serverNames = dbNode.getServers();
					String[] servers = StringSplitter.split(serverNames, " ");

					for (String server : servers)
					{
						if (!server.equalsIgnoreCase(LocalServer.getHostName()))
						{
							String copyName = targetStorageGroupName + "\\" + server;
							event.fireSuspendDatabaseEvent(copyName);
							backupManager.suspendDatabase(copyName);

							dismountedDbs.put(copyName, SUSPEND);
						}
					}
				}
				else
				{
					// use target name instead of source name
					event.fireDismountDatabaseEvent(targetStorageGroupName);
					// Outside a DAG the database itself is dismounted, recorded as DISMOUNT under
					// its target name.
					backupManager.dismountDatabase(dbNode.getGuid(), "PUBLIC_FOLDER_DATABASE_TYPE".equals(type));

					dismountedDbs.put(targetStorageGroupName, DISMOUNT);
				}
			}



			// config files collected from the working folder
			String filename = files.getFileName();
			String paramFilePath = files.getParamFilePath();
			// Both config entries must be among the collected files; otherwise restore stops here,
			// after the dismounts, which the outer finally reverses.
			if (filename == null || paramFilePath == null)
			{
				throw new InvalidPlatformException(messages.getMessage("VSS_RESTORE_FAIL_DUE_TO_CONFIG_FILE_MISSING", targetStorageGroupName));
			}

			if ("STORAGE_GROUP_TYPE".equals(type))
			{
				event.fireStartRestoreStorageGroupEvent(targetStorageGroupName);
			}
			else	// MAILBOX_DATABASE_TYPE, PUBLIC_FOLDER_DATABASE_TYPE
			{
				event.fireStartRestoreDatabaseEvent(targetStorageGroupName);

			}

			// when the guid of the selected database is changed,
			// redirect the logs restored by VSS to a different place.
			if (guidChanged)
			{
				// This runs before the manager's restore and points every non-EDB mapping at a
				// _restoredLogs folder.
				redirectRestoredLogs();
			}

			// The manager receives the config file, the parameter file, the XML options, the
			// decoded GUID, the RestoreOption object bound to this set, and the event sink.
			backupManager.restore(
				filename,
				paramFilePath,
				restoreOption,
				decodedName,
				this.restoreOption,
				false,
				event
			);

            // Clears the mapped target locations, including any _restoredLogs folders, before the
            // downloaded files are moved into them.
            cleanRestoreTargets();
			
			try
			{
				ArrayList downloadFiles = files.getDownloadFiles();

				event.fireRestoreFileToDatabaseEvent(targetStorageGroupName);

				// Each downloaded file is matched against the path table's file name patterns to
				// pick its folder. No match aborts with an IOException, which still reaches
				// finishRestore and the remounts.
				for (Iterator iter = downloadFiles.iterator(); iter.hasNext(); )
				{
					String scheduleRestorePath = (String)iter.next();
					NameDecoder.toWindowsPath(scheduleRestorePath);
					String targetFilename = NameDecoder.decode(scheduleRestorePath);
					String targetDir = resolveRestoreDir(targetFilename);
					if ("".equals(targetDir))
					{
						throw new IOException(messages.getMessage("VSS_CORRESPONDING_DIRECTORY_NOT_FOUND", targetFilename));
					}

					File targetPathDir = new File(targetDir);
					NameDecoder.mkdirs(targetPathDir);

					// move the downloaded file to its target directory
					File tf = new File(targetDir, targetFilename);

					if ("STORAGE_GROUP_TYPE".equals(type))
					{
						event.fireRestoreFileToStorageGroupEvent(tf.getAbsolutePath());
					}
					else	// MAILBOX_DATABASE_TYPE, PUBLIC_FOLDER_DATABASE_TYPE
					{
						event.fireRestoreFileToDatabaseEvent(tf.getAbsolutePath());
					}

					// Any existing file at the target is deleted first so that the move can put
					// the downloaded file in its place.
					NameDecoder.delete(tf);
					NameDecoder.move(new File(scheduleRestorePath), tf);
				}
			}
			finally
			{
				// finishRestore and the end event run whether or not the file moves succeed.
				backupManager.finishRestore(event);

				if ("STORAGE_GROUP_TYPE".equals(type))
				{
					event.fireEndRestoreStorageGroupEvent(targetStorageGroupName);
				}
				else	// MAILBOX_DATABASE_TYPE, PUBLIC_FOLDER_DATABASE_TYPE
				{
					event.fireEndRestoreDatabaseEvent(targetStorageGroupName);
				}
			}
		}
		finally
		{
			// resume or mount the databases suspended or dismounted above
			for (Iterator iter = dismountedDbs.entrySet().iterator();
				 iter.hasNext(); )
			{
				Map.Entry pair = (Map.Entry)iter.next();
				String dbName = (String)pair.getKey();
				String operation = (String)pair.getValue();
				// SUSPEND entries are DAG copies named target\server, and every other entry is
				// mounted by database name; the HashMap gives no fixed order.
				if (SUSPEND.equals(operation))
				{
					event.fireResumeDatabaseEvent(dbName);
					backupManager.resumeDatabase(dbName);
				}
				else
				{
					event.fireMountDatabaseEvent(dbName);
					backupManager.mountDatabase(dbName);
				}
			}

			// COM is released last, pairing the CoInitializeEx made before the try.
			wu.CoUninitialize();
		}
    }

	/**
	 * Get the Exchange's product name
	 *
	 * @return String product name
	 * @throws MSExchangeExpt.ExchangeNotInstalled
	 * @throws MSExchangeExpt.ExchangeVersionNotSupportExpt
	 */
	public static String getProductName() throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
	{
		return MSExchangeBackupManager.getProductName();
	}

	/**
	 * Get the Exchange's full version
	 *
	 * @return String full version
	 * @throws MSExchangeExpt.ExchangeNotInstalled
	 * @throws MSExchangeExpt.ExchangeVersionNotSupportExpt
	 */
	public static String getFullVersion() throws MSExchangeExpt.ExchangeNotInstalled, MSExchangeExpt.ExchangeVersionNotSupportExpt
	{
		return MSExchangeBackupManager.getFullVersion();
	}

	/**
	 * Get upload, resume, backup type
	 * <p>
	 * The backup set's own id is used; upload resume is always requested.
	 *
	 * @param vssType - the vss type
	 * @param isSupportUploadResume true if support upload resume
	 * @return - upload type
	 */
	public final String getUploadType(final String vssType,
		boolean isSupportUploadResume)
	{
		// The isSupportUploadResume argument is not read. This needs the backup constructor, since
		// backupSet is null in restore mode and the call then throws NullPointerException.
		return MSExchangeBackupManager.getUploadType(backupSet.getId(), vssType, true);
	}

	public final HashMap getComponentList()
	{
		HashMap compList = backupManager.getBackupComponentList();
		return compList;
	}

	/**
	 * Save the components list to xml. <p>
	 */
	public final void saveComponentXml(String xml)
	{
		backupManager.saveComponentXML(xml, event);
	}

	/**
	 * Save the writer information to xml. <p>
	 */
	public final void saveWriterXml(String xml)
	{
		backupManager.saveWriterXML(xml, event);
	}

	/**
	 * Synchronized so that two callers cannot clear and fill the shared list at the same time; the
	 * collection returned is that list, and the next call clears it again.
	 */
	public final synchronized Collection listFiles(String filter)
	{
		dirty = false;
		fileList.clear();

		backupManager.getFileList(filter, this.backupOption);
		return fileList;
	}

	/**
	 * Builds one BackupFileLocal from a shadow-copy path and appends it to fileList. The stored
	 * name is the manager's selection path of prefix (with any leading backslash removed), then
	 * path if non-empty, then the file name. For example, SG1, Logs and a suggest ending in
	 * E00.log give SG1\Logs\E00.log.
	 */
	public final void convertFileToBackupFile(String prefix, String path, String suggest)
	{
		// The file object is taken before the trailing separator is trimmed from suggest; its
		// size, modification time and permission fill the entry.
		NativeFile file = NameDecoder.getFile(suggest, true);
		if (prefix.startsWith("\\"))
		{
			prefix = prefix.substring(1);
		}

		String prefix2 = backupManager.getSelectionPath(prefix);

		// remove the ending slash if there do
		if (suggest.endsWith(File.separator))
		{
			suggest = suggest.substring(0, suggest.length() - 1);
		}

		String filename = NameDecoder.getFileName(suggest);
		// The manager translates the shadow path to its volume path, and the result is stored as
		// the entry's target path.
		String targetPath = backupManager.ShadowPathToVolume(suggest);

		String filenameWithPath;
		// OK now the path
		if ("".equals(path))
		{
			filenameWithPath = prefix2 + File.separator + filename;
		}
		else
		{
			filenameWithPath = prefix2 + File.separator + path + File.separator + filename;
		}

		String uploadedFilePath = targetPath;
		String targetPathStr = "";

		boolean isDirectory = file.isDirectory();
		// T marks a directory and F a file; the same test sets object type 0 or 2 below.
		String sType = isDirectory ? "T" : "F";

		if (MSExchangeBackupManager.DEBUG)
		{
			System.out.println("convertFileToBackupFile sType =" + sType);
		}

		long modTime = file.lastModified();
		long dataSize = file.length();
		String filePermission = file.getFilePermission();

		String attrib1 = "";
		String attrib2 = "";
		String attrib3 = "";
		String attrib4 = "";
		String attrib5 = "";
		long virtDataSize = file.length();
		String compressSize = "";
		String attrib6 = "";
        String attrib7 = "";
        String additionalLocation = file.getAbsolutePath();
		String hardLinkSrcPath = "";

		BackupFileLocal backupFile = new BackupFileLocal(
			sType, attrib1, filenameWithPath,
			Long.toString(modTime),
			-1L,
			attrib2, false, attrib3,
			dataSize, dataSize, attrib4,
			-1, -1, attrib5, attrib6, attrib7,
			"", "", "", "",
			filePermission, hardLinkSrcPath,
			Long.toString(virtDataSize), compressSize, "", additionalLocation, ""
		);

		backupFile.setFileSystemObjectType((byte) (isDirectory ? 0 : 2));
		backupFile.setFileSystemObjectTargetPath(uploadedFilePath);
		backupFile.setFileSystemObjectTargetCanonicalPath(targetPathStr);
		backupFile.setFileSystemObjectTargetType((byte) 1);

		if (MSExchangeBackupManager.DEBUG)
		{
			System.out.println("convertFileToBackupFile BackupFile =" + backupFile.toString());
		}

		fileList.add(backupFile);
	}

	public final ArrayList getNonActiveDatabases()
	{
		return backupManager.getNonActiveDatabase();
	}

	public final ArrayList getUnknownStatusDatabases()
	{
		return backupManager.getUnknownStatusDatabase();
	}

	public final String getDir(String schedule)
	{
		// DAG sets read from the restore directory and other sets from the working directory, both
		// following getWorkingDir's schedule subfolder rule.
		if (backupManager.isDAGType())
		{
			return getRestoreDir(schedule);
		}
		else
		{
			return getWorkingDir(schedule);
		}
	}

	public final String getRestoreDir(String schedule)
	{
		// Same rule as getWorkingDir, applied to restoreDir, which is null outside the restore
		// constructor.
		if ("".equals(schedule))
		{
			if (MSExchangeBackupManager.DEBUG)
			{
				System.out.println("[getRestoreDir] " + restoreDir);
			}
			return restoreDir;
		}

		if (MSExchangeBackupManager.DEBUG)
		{
			System.out.println("[getRestoreDir] " + restoreDir + File.separator + schedule);
		}
		return restoreDir + File.separator + schedule;
	}

	public final String getDatabaseServer(String database)
	{
		if (MSExchangeBackupManager.DEBUG)
		{
			System.out.println("[getDatabaseServer] " + database);
		}
		return backupManager.getComponentServerName(database);
	}

	public final ArrayList getActiveDatabases()
	{
		return backupManager.getActiveDatabase();
	}

	public final ArrayList getActivePublicFolderDatabases()
	{
		return backupManager.getActivePublicFolderDatabases();
	}

	public final ArrayList getNonActivePublicFolderDatabases()
	{
		return backupManager.getNonActivePublicFolderDatabases();
	}

	public final ArrayList getSelectedPaths()
	{
		return selectedPaths;
	}

	/**
	 * Path table keys have the form key,pattern, and keys without a second part are skipped. The
	 * first key whose pattern matches the file name wins, in the set's iteration order, and "" is
	 * returned when none matches. For example, DB1,*.log matches E00.log and yields
	 * resolvePath("DB1", "*.log").
	 */
	private String resolveRestoreDir(String filename)
	{
		Set paths = restoreLocation.getKeys();
		String directory = "";

		for (Iterator iter = paths.iterator(); iter.hasNext(); )
		{
			String dir = (String)iter.next();
			String[] sa = StringSplitter.split(dir, ",");
			if (sa.length <= 1)
			{
				continue;
			}

			String key = sa[0];
			String name = sa[1];	// file name pattern

			if (matchesPattern(filename, name))
			{
				directory = restoreLocation.resolvePath(key, name);

				break;
			}
		}

		return directory;
	}

	/**
	 * Trims a trailing separator from the mapped folder and, for the * pattern, appends the file
	 * name part of database. For example, folder D:\DB\ and database path ...\Mail1.edb give
	 * D:\DB\Mail1.edb.
	 */
	public final String resolveFilePath(String database, String subname)
	{
		String filePath = restoreLocation.resolvePath(database, subname);
		if (filePath.endsWith(File.separator))
		{
			filePath = filePath.substring(0, filePath.length() - 1);
		}

		if (subname.equals("*"))
		{
			String filename = NameDecoder.getFileName(database);
			filePath = filePath + File.separator + filename;
		}

		return filePath;
	}

	private void redirectRestoredLogs()
	{
		// A copy is iterated so that setPath calls on restoreLocation during the loop do not
		// disturb the iteration.
		HashMap mapping = new HashMap(restoreLocation.getMappingMap());

		PathMapping obj = restoreLocation.getEntry(".log");

		String backupedLogsDir = obj.getPath();

		// The log folder gains a _restoredLogs child only once: D:\Logs and D:\Logs\ both give
		// D:\Logs\_restoredLogs, and a folder already ending in _restoredLogs is kept as it is.
		if (!backupedLogsDir.endsWith("_restoredLogs"))
		{
			backupedLogsDir += (backupedLogsDir.endsWith(File.separator) ? "_restoredLogs" : File.separator + "_restoredLogs");
		}

		for (Iterator iter = mapping.entrySet().iterator(); iter.hasNext(); )
		{
			Map.Entry pair = (Map.Entry)iter.next();
			String key = (String)pair.getKey();

			if (!key.endsWith(".edb"))	// all non-database PARAMETER file
			{
				PathMapping dbObj = (PathMapping)pair.getValue();
				// Every mapping whose key does not end in .edb, not only the .log one, is pointed
				// at that folder.
				restoreLocation.setPath(dbObj.getId(), dbObj.getFileName(), backupedLogsDir);
			}
		}
	}


	/**
	 * Any type other than mailbox or public folder creates nothing and raises no error; restore
	 * then notices when the lookup by name returns null.
	 */
	private void createDatabase(String databaseName, String databasePath, String logfileLocation, String storageGroupName, String databaseType)
	{
		if ("MAILBOX_DATABASE_TYPE".equals(databaseType))
		{
			event.fireInfoEvent(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("BS_CREATE_DATABASE"), databaseName));
			backupManager.CreateMailboxDataBase(databaseName, databasePath, logfileLocation, storageGroupName, false);
		}
		else if ("PUBLIC_FOLDER_DATABASE_TYPE".equals(databaseType))
		{
			event.fireInfoEvent(messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", messages.getMessage("BS_CREATE_DATABASE"), databaseName));
			backupManager.CreatePublicFolderDatabase(databaseName, databasePath, logfileLocation, storageGroupName);
		}
	}

	/**
	 * The mailbox databases the backup manager lists (MSExchangePSManager.MailboxDatabaseNode).
	 */
	public final ArrayList getMailboxDatabases()
	{
		return backupManager.getMailBoxDatabases();
	}

	/**
	 * Searches the mailbox or public folder list picked by type and returns the first GUID match;
	 * any other type, or no match, gives null.
	 */
	private MSExchangePSManager.MailboxDatabaseNode findDatabaseByGuid(String guid, String databaseType)
	{
		ArrayList nodes = null;

		if ("MAILBOX_DATABASE_TYPE".equals(databaseType))
		{
			nodes = backupManager.getMailBoxDatabases();
		}
		else if ("PUBLIC_FOLDER_DATABASE_TYPE".equals(databaseType))
		{
			nodes = backupManager.getPublicFolderDatabases();
		}

		if (nodes != null)
		{
			for (Iterator iter = nodes.iterator(); iter.hasNext(); )
			{
				MSExchangePSManager.MailboxDatabaseNode item = (MSExchangePSManager.MailboxDatabaseNode)iter.next();

				// the guid is not case-sensitive
				if (item.getGuid().equalsIgnoreCase(guid))
				{
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Same search as findDatabaseByGuid, but returns the first node whose name equals the given
	 * name, ignoring case.
	 */
	private MSExchangePSManager.MailboxDatabaseNode findDatabaseByName(String targetStorageGroupName, String databaseType)
	{
		ArrayList nodes = null;

		if ("MAILBOX_DATABASE_TYPE".equals(databaseType))
		{
			nodes = backupManager.getMailBoxDatabases();
		}
		else if ("PUBLIC_FOLDER_DATABASE_TYPE".equals(databaseType))
		{
			nodes = backupManager.getPublicFolderDatabases();
		}

		if (nodes != null)
		{
			for (Iterator iter = nodes.iterator(); iter.hasNext(); )
			{
				MSExchangePSManager.MailboxDatabaseNode item = (MSExchangePSManager.MailboxDatabaseNode)iter.next();

				// match by name, ignoring case
				if (item.getName().equalsIgnoreCase(targetStorageGroupName))
				{
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Returning the backup type supported by MS Exchange
	 * <p>
	 *
	 * @return an array of ArrayUtil which stored value/text element of
	 *		 backup type supported by MS Exchange
	 */
	public static ArrayUtil[] getBackupTypes()
	{
		return backupTypes;
	}

	/**
	 * Does nothing
	 * <p>
	 */
	@Override
	public final void execute() {}

    /**
     * For each mapping entry, a _restoredLogs folder is deleted whole, and its parent is cleaned
     * in its place. A wildcard pattern deletes every matching file plus any file ending in
     * restore.env in that folder, while a plain name deletes only that one file.
     */
    private void cleanRestoreTargets()
    {
        HashMap mapping = new HashMap(restoreLocation.getMappingMap());
        for (Iterator iter = mapping.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry pair = (Map.Entry)iter.next();
            PathMapping obj = (PathMapping)pair.getValue();

            File parentDir = new File(obj.getPath());
            if (parentDir.getName().equals("_restoredLogs"))
            {
                NameDecoder.deleteDirectory(parentDir);
                parentDir = parentDir.getParentFile();
            }

            String filenamePattern = obj.getFileName();
            if(filenamePattern.contains("*"))
            {
                FolderIterator itr = FolderIterator.create(parentDir.getAbsolutePath());

                while (itr.hasNext())
                {
                    String file = (String) itr.next();
                    if (file.endsWith("restore.env")) // restore.env files are always deleted
                    {
                        File sourceFile = new File(parentDir, file);
                        NameDecoder.delete(sourceFile);
                    }
                    else
                    if(matchesPattern(file, filenamePattern))
                    {
                        File sourceFile = new File(parentDir, file);
                        NameDecoder.delete(sourceFile);
                    }
                }
            }
            else
            {
                File deleteFile = new File(parentDir, filenamePattern);
                NameDecoder.delete(deleteFile);
            }
        }
    }

    /**
     * Case-insensitive match that honours one wildcard. * matches everything, *X needs suffix X,
     * X* needs prefix X, and A*B needs prefix A and suffix B, split at the first *; otherwise the
     * match falls back to equality. For example, E00*.LOG matches e0000001.log.
     */
    private static boolean matchesPattern(String fileName, String pattern)
    {
        pattern = pattern.toUpperCase();
        fileName = fileName.toUpperCase();
        if (pattern.equals("*"))
        {
            return true;
        }
        if (pattern.startsWith("*"))
        {
            if (fileName.endsWith(pattern.substring(1)))
            {
                return true;
            }
        }
        else if (pattern.endsWith("*"))
        {
            if (fileName.startsWith(pattern.substring(0, pattern.length()-1)))
            {
                return true;
            }
        }
        else
        if (pattern.contains("*"))
        {
            int index = pattern.indexOf("*");
            String prefix = pattern.substring(0, index);
            String postfix = pattern.substring(index+1);
            if (fileName.startsWith(prefix) && fileName.endsWith(postfix))
            {
                return true;
            }
        }
        
        return fileName.equals(pattern);
    }

	// The handler of the selected databases as 002's database backup command takes it.

	public final void init(String workingDir, String job, VSSDatabaseEvent event)
	{
		// If the job string does not parse as yyyy-MM-dd-HH-mm-ss, the current time becomes the
		// timestamp.
		java.util.Date start = DateTimeUtil.parse(job, "yyyy-MM-dd-HH-mm-ss");
		setContext(workingDir, start == null ? System.currentTimeMillis() : start.getTime(), event);
	}

	public final void selectDatabase(String path)
	{
		// The result is discarded; in backup mode an accepted path is still recorded in
		// selectedPaths.
		checkSelection(path);
	}

	public final void release()
	{
		// Cleans the working directory using the timestamp from init or setContext.
		cleanWorkingDir();
	}

	public final HashMap getSelectedNodes()
	{
		// Keeps the component-list entries whose node selection path checkSelection accepts, with
		// the manager's keys; in backup mode each accepted path is also appended to selectedPaths.
		HashMap selected = new HashMap();
		for (Iterator i = getComponentList().entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry e = (Map.Entry) i.next();
			if (checkSelection(((IVSSBasic.Node) e.getValue()).getSelectionPath()))
				selected.put(e.getKey(), e.getValue());
		}
		return selected;
	}

	public final Collection getComponents(String componentPath)
	{
		return listFiles(componentPath);
	}

	public final void setComponentsFile(String path)
	{
		saveComponentXml(path);
	}

	public final void setWritersFile(String path)
	{
		saveWriterXml(path);
	}

	public final ArrayList getMountedPaths()
	{
		// Joins the mailbox and public folder databases and returns the upload path of each
		// mounted one; public folder nodes are read as MailboxDatabaseNode too.
		ArrayList paths = new ArrayList();
		ArrayList all = new ArrayList(getMailboxNodes());
		all.addAll(getPublicNodes());
		for (Iterator i = all.iterator(); i.hasNext(); )
		{
			MSExchangePSManager.MailboxDatabaseNode node = (MSExchangePSManager.MailboxDatabaseNode) i.next();
			if (node.isMounted())
				paths.add(node.getUploadPath());
		}
		return paths;
	}

	public final ArrayList getMailboxNodes()
	{
		return getMailboxDatabases();
	}

	public final ArrayList getPublicNodes()
	{
		return backupManager.getPublicFolderDatabases();
	}

	public final ArrayList getNotActiveNodes()
	{
		// The handler's not-active queries map as follows: nodes are non-active databases, paths
		// are unknown-status databases, and uploads are non-active public folder databases.
		return getNonActiveDatabases();
	}

	public final ArrayList getNotActivePaths()
	{
		return getUnknownStatusDatabases();
	}

	public final ArrayList getNotActiveUploads()
	{
		return getNonActivePublicFolderDatabases();
	}

	public final String getNodeType(String path, boolean virtual)
	{
		// Forwards to getUploadType, which does not read the virtual flag passed as its second
		// argument.
		return getUploadType(path, virtual);
	}

	public final String getDagName(String database)
	{
		// The DAG name is the manager's component server name for that database.
		return getDatabaseServer(database);
	}

	public final void setVssBasic(MSExchangeBackupManager manager)
	{
		setBackupManager(manager);
	}

	public final IVSSBasic getVssBasic()
	{
		return getBackupManager();
	}

	// used by the option and hook classes to mark this set as dirty
	static boolean setDirty(ExchangeBackupSet backupSet, boolean dirty)
	{
		// The flag is set to true whatever dirty holds, and true is always returned.
		backupSet.dirty = true;
		return true;
	}

	static boolean isDirty(ExchangeBackupSet backupSet)
	{
		return backupSet.dirty;
	}

	/**
	 * Create a file path under the working directory, named by the suffix and the backup timestamp.
	 */
	static String createTimestampedFile(ExchangeBackupSet backupSet, String dir, String suffix)
	{
		// The name is suffix plus the formatted timestamp, so suffix cmp_ gives
		// workingDir\dir\cmp_ followed by the timestamp. Equal dir and suffix within one run give
		// the same path, because the counter is not part of the name.
		backupSet.counter++;
		File parent = new File(backupSet.workingDir, dir);
		// Creates the folder under the working directory when it is missing.
		if (!NameDecoder.exists(parent))
		{
			NameDecoder.mkdirs(parent);
		}

		String timestamp = TempFileHelper.formatTimestamp(backupSet.timestamp);
		File result = new File(parent, suffix+timestamp);

		return result.getAbsolutePath();
	}
}
