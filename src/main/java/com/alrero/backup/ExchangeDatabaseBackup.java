/*
 * Builds the file list for a backup of selected Exchange databases on top of BackupCmd. The
 * constructor settles the backup type, with "DATABASE" as the default, and registers an
 * ExchangeEventListener on backupEvent. It then binds and initializes the database handler, and
 * throws if no selected source path is non-null. collectBackupFiles fills backupFiles, a map from
 * parent selection path to the entries under it, either from copies saved in backupState or by
 * walking the handler's selected nodes and their components, and createFileCollector hands that
 * map on. checkDatabases reports selected databases that are unmounted, missing or inactive before
 * the inherited check runs, and cleanup removes the listener.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.MSExchangePSManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A backup of the selected Microsoft Exchange databases, of type <i>DATABASE</i> or <i>LOG</i>.
 */
final class ExchangeDatabaseBackup
	extends BackupCmd
	implements com.ixdaria.afc.util.Interruptible
{
	/**
	 * One listener per instance: the constructor registers it on backupEvent and cleanup removes
	 * it, so VSS events raised during this run are logged through this backup's event manager.
	 */
	private VSSDatabaseEvent.Listener listener
		= new ExchangeEventListener(this);

	/**
	 * Assigned only in the constructor, which throws while it is still null, so the other methods
	 * except releaseDatabase use it without a null check.
	 */
	private ExchangeDatabaseHandler dbHandler = null;

	/**
	 * Keys are parent selection paths, with "" as the root key; each value lists the folder, node
	 * and component entries directly under that parent. It stays null until collectBackupFiles
	 * assigns it.
	 */
	private HashMap<String,ArrayList<BackupFileLocal>> backupFiles = null;

	/**
	 * Constructs an instance of <code>ExchangeDatabaseBackup</code>.
	 *
	 * @param fileHandler The handler of the selected Exchange databases.
	 * @param backupSet The backup set that this backup is created for.
	 * @param message A message associated with this backup.
	 * @param backupType User defined backup type.
	 * This value can be <code>null</code> or empty then the default value <b>"DATABASE"</b> will
	 * be used.
	 * @param eventManager An instance of <code>BackupSetEvent</code> that is used to fire back
	 * backup event.
	 * @param tempRootDirPath The temporary root directory path.
	 * @param jobConfig A <code>BackupJobConfig</code> that holds the settings of the backup job.
	 * @param dest The backup destination.
	 *
	 * @throws MSExchangeExpt If no database is selected in the backup set.
	 * @throws IOException Some Input/Output exception has occurred.
	 */
	public ExchangeDatabaseBackup(com.ixdaria.obc.core.bset.file.Callback fileHandler, BackupSet backupSet, String message,
		String backupType, BackupSetEvent eventManager, String tempRootDirPath, BackupJobConfig jobConfig, AbstractDestination dest)
		throws MSExchangeExpt, IOException
	{
		// A null or empty backupType becomes "DATABASE", while a value such as "LOG" passes
		// through unchanged; checkBackupType rejects anything else.
		super(backupSet,
			message,
			backupType == null || "".equals(backupType)
				? "DATABASE" : backupType,
			eventManager,
			tempRootDirPath,
			jobConfig,
			dest);

		// The listener is added before dbHandler.init receives backupEvent, so events the handler
		// fires during init are already logged.
		backupEvent.addListener(listener);

		// The loop only checks that at least one selected path is non-null; the handler is cast
		// and initialized once, after which the loop breaks.
		for (String path : backupSet.getSelectedSourceList())
		{
			if (path != null)
			{
				// Throws ClassCastException when the supplied handler is not an
				// ExchangeDatabaseHandler.
				dbHandler = (ExchangeDatabaseHandler)fileHandler;
				dbHandler.init(tempDir, options, backupEvent);

				break;
			}
		}

		// Reached when the selection list is empty or holds only null paths.
		if (dbHandler == null)
		{
			throw new MSExchangeExpt(res.getMessage("NO_DATABASE_IN_BSET"));
		}
	}

	protected final void checkBackupType()
	{
		// The comparison is exact and case-sensitive, so "log" or "Database" throws.
		if (!"DATABASE".equals(backupType) && !"LOG".equals(backupType))
		{
			throw new RuntimeException("[BackupExchangeCmd.checkBackupType] Invalid backup type: " + backupType);
		}
	}

	protected final IVSSBasic.BackupOption getBackupOption()
	{
		return dbHandler.getBackupOption();
	}

	protected final void selectDatabase(String dbName)
	{
		dbHandler.selectDatabase(dbName);
	}

	/**
	 * Always returns an empty list; the real entries come from backupFiles, built in
	 * collectBackupFiles.
	 */
	protected final ArrayList createFileList(BackupSet backupSet)
	{
		return new ArrayList(1);
	}

	protected final void resetState() {}

	protected final void releaseDatabase()
	{
		if (dbHandler != null)
		{
			dbHandler.release();
		}
	}

	protected final void initRunningStatus()
	{
		super.initRunningStatus();

		try
		{
			// A failure here is only printed, so runningStatus keeps whatever the superclass set.
			String key = RunningStatus.createKey(backupSet.getType(), backupSet.getName(), "BACKUP_EXCHANGE_RUNNING_STATUS");

			runningStatus = new RunningStatus(projectContext, key, eventManager);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected final void createBackupProcessor(boolean isFileList)
	{
		// The isFileList flag is not used; an ExchangeFileBackup is created either way.
		fileBackup = new ExchangeFileBackup(projectContext, backupSet, filter, eventManager, backupType, jobConfig, tempDir);
	}

	protected final BackupFileCollector createFileCollector()
	{
		ExchangeFileCollector fileCollector
			= new ExchangeFileCollector(res, backupSet, eventManager, options, true, tempDir);

		// The collector gets the current map as it stands, which is null if collectBackupFiles has
		// not assigned it yet.
		fileCollector.setBackupFiles(backupFiles);

		return fileCollector;
	}

	protected final void collectBackupFiles()
	{
		// Reading and saving backupState happen under its lock, so the saved files and nodes are
		// restored and stored as one step.
		synchronized(backupState)
		{
			if ( !isCancelled() )
			{
				HashMap backupNodes = null;

				try
				{
					HashMap saveFileMap, saveNodeMap;

					// A non-empty state means an earlier collection saved its results; each saved
					// entry is cloned so this run never alters the saved copies.
					if ( !backupState.isEmpty() )
					{
						// Restore copies of the saved backup files and the saved nodes

						backupFiles = new HashMap<String,ArrayList<BackupFileLocal>>();

						for (Iterator iterator = backupState.getSavedFiles().entrySet().iterator(); iterator.hasNext();)
						{
							Map.Entry entry = (Map.Entry)iterator.next();
							String key = (String)entry.getKey();
							ArrayList savedList = (ArrayList)entry.getValue();
							ArrayList<BackupFileLocal> fileList = new ArrayList<BackupFileLocal>(savedList.size());

							for (Iterator fileIterator = savedList.iterator(); fileIterator.hasNext();)
							{
								fileList.add((BackupFileLocal)((BackupFileLocal)fileIterator.next()).clone());
							}

							backupFiles.put(key, fileList);
						}

						backupNodes = backupState.getSavedNodes();
					}
					else if ((backupNodes = dbHandler.getSelectedNodes()) != null)
					{
						backupFiles = new HashMap();

						Object[] objs = backupNodes.values().toArray();

						for (int i = 0, cnt = objs.length; i < cnt; i++)
						{
							IVSSBasic.Node node = (IVSSBasic.Node)objs[i];
							String path = node.getSelectionPath();
							String nodeName = node.getName();
							backupEvent.fireStartBackupDatabaseEvent(FileUtil.getName(nodeName));
							// Ancestor folder entries are added first, then the node itself under
							// its parent, so every level from the root down has an entry.
							String parent = getParentPath(path);

							addParentPaths(parent, path, "");

							addBackupNode(parent, node);

							// A failure while listing one node's components becomes a warning
							// and the loop moves on to the next node; that node's end-database
							// event is then not fired.
							try
							{
								// The component lookup takes the node path with a leading
								// backslash, for example "SG\DB1" becomes "\SG\DB1".
								Collection list = dbHandler.getComponents(new StringBuffer("\\").append(path).toString());

								for (Iterator iterator = list.iterator(); iterator.hasNext();)
								{
									BackupFileLocal fileLocal = (BackupFileLocal)((BackupFileLocal)iterator.next()).clone();
									String fullPath = fileLocal.getFullPath();
									// Each component is filed under the parent of its own full
									// path; addParentPaths stops at the node path, so only the
									// levels between the node and the component are added.
									parent = getParentPath(fullPath);

									addParentPaths(parent, path, "");

									putBackupFile(backupFiles, parent, fileLocal);
								}

								backupEvent.fireEndBackupDatabaseEvent("");
							}
							catch (Exception e)
							{
								eventManager.fireLogWarnEvent(new StringBuffer().append(e.getMessage()).append(" ")
									.append(res.getMessage("DATABASE")).append(" = \"")
									.append(nodeName).append("\"").toString());
							}
						}

						// Save copies of both the selected files and nodes

						saveFileMap = (HashMap)backupFiles.clone();
						backupState.setSavedFiles(saveFileMap);

						saveNodeMap = (HashMap)backupNodes.clone();
						backupState.setSavedNodes(saveNodeMap);
					}
				}
				finally
				{
					// Runs even when building the list throws. With at least one node, the handler
					// is pointed at components.xml and writers.xml in tempDir, and entries for
					// both are added under each database entry.
					if (backupNodes != null && !backupNodes.isEmpty())
					{
						String compName = "components.xml",
							writeName = "writers.xml";

						File compFile = new File(tempDir, compName),
							writeFile = new File(tempDir, writeName);

						dbHandler.setComponentsFile(compFile.getAbsolutePath());
						dbHandler.setWritersFile(writeFile.getAbsolutePath());

						addDatabaseFiles("", compFile, writeFile);
					}
				}
			}
		}

		// The superclass collection runs outside the lock, and also when the backup was cancelled.
		super.collectBackupFiles();
	}

	protected final void checkDatabases(ArrayList list)
	{
		// Only for DAG versions: each selected mailbox or public folder database missing from the
		// mounted paths raises a warning, "not mounted" when isMounted is false and otherwise "not
		// exist".
		if (MSExchangeBackupManager.isDAGVersion(backupSet.getApplicationVersion()))
		{
			ArrayList nodeList = dbHandler.getMountedPaths();
			ArrayList mbNodeList = dbHandler.getMailboxNodes();

			for (Iterator iterator = mbNodeList.iterator(); iterator.hasNext();)
			{
				MSExchangePSManager.MailboxDatabaseNode mbNode = (MSExchangePSManager.MailboxDatabaseNode)iterator.next();
				String uploadPath = mbNode.getUploadPath();

				if (backupSet.isSelected(uploadPath))
				{
					if ( !nodeList.contains(uploadPath) )
					{
						String msg = !mbNode.isMounted()
							? res.getMessage("DATABASE_NOT_MOUNTED")
							: res.getMessage("DATABASE_NOT_EXIST");

						eventManager.fireLogWarnEvent(new StringBuffer().append(msg).append(" ")
							.append(res.getMessage("DATABASE")).append(" = \"")
							.append(mbNode.getName()).append("\"").toString());
					}
				}
			}

			ArrayList pfsNodeList = dbHandler.getPublicNodes();

			for (Iterator iterator = pfsNodeList.iterator(); iterator.hasNext();)
			{
				MSExchangePSManager.MailboxDatabaseNode pfsNode = (MSExchangePSManager.MailboxDatabaseNode)iterator.next();
				String uploadPath = pfsNode.getUploadPath();

				if (backupSet.isSelected(uploadPath))
				{
					if ( !nodeList.contains(uploadPath) )
					{
						String msg = !pfsNode.isMounted()
							? res.getMessage("DATABASE_NOT_MOUNTED")
							: res.getMessage("DATABASE_NOT_EXIST");

						eventManager.fireLogWarnEvent(new StringBuffer().append(msg).append(" ")
							.append(res.getMessage("DATABASE")).append(" = \"")
							.append(pfsNode.getName()).append("\"").toString());
					}
				}
			}
		}

		ArrayList inactives;

		// Each of the three inactive lists is reduced to selected upload paths, and each path
		// found gives an info event rather than a warning.
		if ( !( inactives = getSelectedUploadPaths(
			dbHandler.getNotActiveNodes() ) ).isEmpty() )
		{
			for (Iterator iterator = inactives.iterator(); iterator.hasNext();)
			{
				String upString = (String)iterator.next();
				String msg = res.getMessage("DATABASE_NOT_ACTIVE", upString, backupOptions.getBackupSetName());

				backupEvent.fireInfoEvent(msg);
			}
		}

		if ( !( inactives = getSelectedUploadPaths(dbHandler.getNotActivePaths()) ).isEmpty() )
		{
			for (Iterator iterator = inactives.iterator(); iterator.hasNext();)
			{
				// Only this list passes its paths through FileUtil.getName before they are
				// shown.
				String upString = FileUtil.getName((String)iterator.next());
				String msg = res.getMessage("DATABASE_NOT_ACTIVE", upString, backupOptions.getBackupSetName());

				backupEvent.fireInfoEvent(msg);
			}
		}

		if ( !( inactives = getSelectedUploadPaths(dbHandler.getNotActiveUploads()) ).isEmpty() )
		{
			for (Iterator iterator = inactives.iterator(); iterator.hasNext();)
			{
				String upString = (String)iterator.next();
				String msg = res.getMessage("DATABASE_NOT_ACTIVE", upString, backupOptions.getBackupSetName());

				backupEvent.fireInfoEvent(msg);
			}
		}

		super.checkDatabases(list);
	}

	protected final void cleanup()
	{
		try
		{
			// The finally block removes the listener even if the inherited cleanup throws.
			super.cleanup();
		}
		finally
		{
			backupEvent.removeListener(listener);
		}
	}

	/**
	 * Recurses toward the root before adding, so ancestors are added outermost first. It stops
	 * when getParentPath returns null or the parent equals path; every call passes "" as the type,
	 * so addBackupNode looks the type up.
	 */
	private void addParentPaths(String parent, String path, String type)
	{
		if (parent == null || path.equals(parent))
			return;

		String grandParent = getParentPath(parent);
		if (grandParent != null)
			addParentPaths(grandParent, path, "");

		IVSSBasic.Node node = new IVSSBasic.Node(type, parent, FileUtil.getName(parent));

		addBackupNode(grandParent, node);
	}

	/**
	 * Wraps a node as a BackupFileLocal placeholder whose full path and last field are the
	 * selection path and whose info is the node's XML; a null parent files it under the root key
	 * "".
	 */
	private void addBackupNode(String parent, IVSSBasic.Node node)
	{
		String path = node.getSelectionPath();
		String type = node.getType();
		String name = node.getName();

		if (MSExchangeBackupManager.DEBUG)
			System.out.println("[addBackupFile] Parent=" + parent + ", Path=" + path + ", Type=" + type);

		if (parent == null)
			parent = "";

		// An empty type is resolved from the handler by path.
		if ("".equals(type))
			type = dbHandler.getNodeType(path, true);

		String display = FileUtil.getName(name);
		String nodeInfo = node.generateXML();

		if (node instanceof IVSSBasic.ComponentNode)
		{
			String owner = "";

			// For DAG versions the owner is the backup set name, and a public folder database is
			// shown as "name (dagName)"; on other versions the owner is "".
			if (MSExchangeBackupManager.isDAGVersion(backupSet.getApplicationVersion()))
			{
				if ("PUBLIC_FOLDER_DATABASE_TYPE".equals(type))
					display = new StringBuffer().append(display).append(" (")
						.append(dbHandler.getDagName(name)).append(")").toString();

				owner = backupOptions.getBackupSetName();
			}

			IVSSBasic.ComponentNode cNodeInfo = (IVSSBasic.ComponentNode)node;
			cNodeInfo.setOwnerServers(owner);
			nodeInfo = cNodeInfo.generateXML();

		}

		BackupFileLocal aFileLocal = new BackupFileLocal(
			"T", "", path, "0", -1L, "", false, "", 0L, 0L, "", -1, -1, "", "",
			"", "", "", "", "", nodeInfo, type, Long.toString(0L), "", display, path, "");

		aFileLocal.setFileSystemObjectType((byte) 0);
		aFileLocal.setFileSystemObjectTargetPath("");
		aFileLocal.setFileSystemObjectTargetCanonicalPath("");
		aFileLocal.setFileSystemObjectTargetType((byte) 1);

		putBackupFile(backupFiles, parent, aFileLocal);
	}

	/**
	 * The entry is cloned before storing. An existing list is copied into a new list and put back
	 * only when the original entry is not already contained; contains relies on
	 * BackupFileLocal.equals.
	 */
	private static void putBackupFile(HashMap backupFiles, String parent, BackupFileLocal backupFile)
	{
		// Add file/folder path into backup set, avoid add the same path twice
		BackupFileLocal aFileLocal = (BackupFileLocal)backupFile.clone();

		if (backupFiles.containsKey(parent))
		{
			ArrayList aFileList = new ArrayList((ArrayList)backupFiles.get(parent));
			// Put object into backup files
			if ( !aFileList.contains(backupFile) )
			{
				aFileList.add(aFileLocal);
				backupFiles.put(parent, aFileList);
			}
		}
		else
		{
			// Put object into backup files
			ArrayList aFileList = new ArrayList();

			aFileList.add(aFileLocal);

			backupFiles.put(parent, aFileList);
		}
	}

	protected final void logDatabaseInfo()
	{
		try
		{
			// The message reads "serverName (serverVersion)" and is sent to the backup log and the
			// local, general and server info channels; any Throwable is swallowed, so failing to
			// log never stops the backup.
			String msg = new StringBuffer().append(ExchangeDatabaseHandler.getServerName())
				.append(" (").append(ExchangeDatabaseHandler.getServerVersion())
				.append(")").toString();

			com.ixdaria.afc.event.BackupLogEntry aRecord = new com.ixdaria.afc.event.BackupLogEntry();

			aRecord.message = msg;
			aRecord.detail = "";
			aRecord.code = -1;

			eventManager.fireLogBackupEvent(aRecord);
			eventManager.fireLogLocalInfoEvent(msg);
			eventManager.fireLogInfoEvent(msg);
			eventManager.fireLogServerInfoEvent(msg);
		}
		catch (Throwable ignore) {}
	}

	/**
	 * Walks backupFiles from the given parent key downward. Each database-type entry, for example
	 * "SG\DB1", gains "SG\DB1\components.xml" and "SG\DB1\writers.xml" under its own key; any
	 * other entry is descended into by its full path.
	 */
	private void addDatabaseFiles(String parent, File compFile, File writeFile)
	{
		ArrayList list;

		if ( (list = backupFiles.get(parent)) != null )
		{
			for (Iterator iterator = list.iterator(); iterator.hasNext();)
			{
				BackupFileLocal aFileLocal = (BackupFileLocal)iterator.next();
				String aFileName = aFileLocal.getFullPath();

				if (MSExchangeBackupManager.isDatabaseType(aFileLocal.getExtType()))
				{
					BackupFileLocal cLocal = createFileEntry(compFile, new StringBuffer().append(aFileName)
						.append("\\").append(compFile.getName()).toString());

					putBackupFile(backupFiles, aFileName, cLocal);

					BackupFileLocal wLocal = createFileEntry(writeFile, new StringBuffer().append(aFileName)
						.append("\\").append(writeFile.getName()).toString());

					putBackupFile(backupFiles, aFileName, wLocal);
				}
				else
					addDatabaseFiles(aFileName, compFile, writeFile);
			}
		}
	}

	/**
	 * Keeps, in input order, only the upload paths that the backup set has selected; an empty
	 * input gives an empty list.
	 */
	private ArrayList<String> getSelectedUploadPaths(ArrayList<MSExchangePSManager.MailboxDatabaseNode> uploadNodes)
	{
		ArrayList<String> selectedPaths = new ArrayList<String>();

		for (MSExchangePSManager.MailboxDatabaseNode node : uploadNodes)
		{
			String uploadPath = node.getUploadPath();

			if (backupSet.isSelected(uploadPath))
				selectedPaths.add(uploadPath);
		}

		return selectedPaths;
	}

	protected final void setVssBasic(IVSSBasic vssBasic) {

		// Throws ClassCastException when vssBasic is not an MSExchangeBackupManager.
		MSExchangeBackupManager aBM = (MSExchangeBackupManager)vssBasic;
		dbHandler.setVssBasic(aBM);
	}

	protected final IVSSBasic getVssBasic() {
		return dbHandler.getVssBasic();
	}

	// The event listener is a separate class and reads these inherited members through here
	final BackupSetEvent getEventManager()
	{
		return eventManager;
	}

	/**
	 * Static, so the listener can look up resource text without an instance.
	 */
	static ObcRes getRes()
	{
		return res;
	}
}
