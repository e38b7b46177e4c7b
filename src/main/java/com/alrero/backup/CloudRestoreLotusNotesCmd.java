/*
 * Restores Lotus Notes backups from a cloud destination, either as raw files through the parent
 * command or into an original or alternate Notes installation. For the two Notes modes, the
 * constructor reads permission metadata from the cloud listing to learn the ini path, the data and
 * transaction-log directories, and the highest file version. restoreFiles then sorts the streamed
 * download sets into ini, transaction-log, link and database buckets and runs the in-place or
 * alternate flow. Both flows wait for Notes to stop, then place files through the path mappers,
 * which consult link maps that writeLinkFile fills. Cluster-tagged databases go to a
 * restoreDatabaseSets hook for subclasses.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.util.FilePermissionUtil;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.ixdaria.obc.core.profile.DialogControllers;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;
import com.ixdaria.obc.core.rset.file.FileRestorer;
import com.ixdaria.obc.core.rset.file.LotusRestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreOptions;
import com.alrero.backupcmd.OverwriteChoice;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CloudRestoreLotusNotesCmd extends CloudRestoreCmd {
	/**
	 * Remembers the last prompt answer, so YES_TO_ALL or NO_TO_ALL answers every later
	 * confirmOverwrite without asking again.
	 */
	private OverwriteChoice userOption = OverwriteChoice.UNKNOWN;
	/**
	 * Set only by loadRestoreConfig; restoreFiles refuses an original or alternate restore while
	 * it is false.
	 */
	private boolean configured = false;
	/**
	 * Overwritten for each listing entry that has permission data, so the last such entry's value
	 * is the one kept.
	 */
	protected String iniPath = ""; // ini file path from cloud
	private String cloudDataDir = ""; // notes data directory from cloud
	private String cloudTransLogDir = ""; // standalone transaction logs directory from cloud
	private String cloudIniPath = ""; // ini file path used to match the cloud entries

	protected String dataPrefix = ""; // notes data directory prefix from cloud
	protected String transLogPrefix = ""; // standalone transaction logs directory prefix from cloud

	protected DownloadFileSet iniSet = null; // the DownloadFileSet of ini path from cloud, not null if selected for restore
	private ArrayList<DownloadFileSet> transLogSets = new ArrayList<DownloadFileSet>(); // the DownloadFileSets of the standalone transaction logs from cloud
	protected ArrayList<DownloadFileSet> dbSets = new ArrayList<DownloadFileSet>(); // the DownloadFileSets of the notes databases from cloud
	private ArrayList<DownloadFileSet> linkSets = new ArrayList<DownloadFileSet>(); // the Downloadfileset of link file from cloud

	/**
	 * Both link maps are keyed by a set's target path and filled by writeLinkFile;
	 * resolveLinkedFile reads them.
	 */
	private Map<File, File> fileLinks = new HashMap<File, File>(); // from file (cloud) to link file (local)
	private Map<File, File> dirLinks = new HashMap<File, File>(); // from directory (cloud) to link file (local)

	/**
	 * Running maxima over the cloud listing; maxFileVersion becomes the location's file version
	 * when the latest version is requested.
	 */
	private long maxSeqNumber = 0;
	private long maxFileVersion = 0;

	protected String overrideDataDir = ""; // overrides the ini target path if set
	protected String dataDir = ""; // override data directory from Notes ini
	protected String txLogDir = ""; // override transaction log directory from Notes ini

	protected File restoredIniFile; // local restored ini file
	/**
	 * Collects the local transaction-log files restored by restoreDatabases.
	 */
	private ArrayList<File> restoredFiles = new ArrayList<File>();

	/**
	 * Stays null for raw restores; when set, toLocalPath puts every computed local path under it.
	 */
	protected String tempWorkingDir = null;

	public CloudRestoreLotusNotesCmd(RestoreSet set, String server, RestoreLocation u, DialogControllers controllers, RestoreOptions options, AbstractDestination dest)
			throws MSExMessageExpt, MSExchangeExpt.ExchangeFailLoadNativeDll, MSExchangeExpt.ExchangeVersionMismatch,
			MSExchangeExpt.ExchangeVersionNotSupportExpt, VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary {
		super(set, server, u, controllers, options, dest);
		LotusRestoreLocation loc = null;
		// Config is loaded only for Notes-aware restores, so a raw restore leaves configured false
		// and tempWorkingDir null.
		if ((loc = getRestoreLocation()).isRestoreToOriginal() || loc.isRestoreToAlternate()) {
			if (loc.isRestoreToAlternate() && loc.isIncludeIniFile()) {
				throw new RuntimeException("[CloudRestoreLotusNotesCmd] Restore to alternate CANNOT include INI file.");
			}
			configured = loadRestoreConfig();
			tempWorkingDir = context.restoreSet.getTempWorkingDir().getAbsolutePath();
		}
	}

	protected final LotusRestoreLocation getRestoreLocation() {
		// A null context or a non-Lotus location both end in the RuntimeException below.
		RestoreLocation loc = context == null ? null : context.getLocation();
		if (!(loc instanceof LotusRestoreLocation)) {
			throw new RuntimeException("[CloudRestoreLotusNotesCmd.getLotusRestoreLocation] RestoreLocation.Lotus is required.");
		}
		return (LotusRestoreLocation) loc;
	}

	private Collection<RestoreFile> listRestoreFiles(String strSource, String destSource) {
		Collection listOfAllFiles = null;
		// Returns null when there is no restore set, when the source is null, or when listing
		// throws; the error is only printed.
		if (context.restoreSet != null && strSource != null) {
			try {
				CloudRestoreListUtil cloudRestoreListUtil = context.restoreSet.getCloudRestoreListUtil();
				listOfAllFiles = cloudRestoreListUtil.listFiles(context.restoreSet, strSource, destSource, "ALL", "", "");
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		return listOfAllFiles;
	}

	/**
	 * A non-numeric sequence number or file version makes Long.parseLong throw
	 * NumberFormatException out of the constructor.
	 */
	private boolean loadRestoreConfig() {
		boolean configured = false;
		Collection listOfAllFiles = listRestoreFiles("", "");
		if (listOfAllFiles != null) {
			maxFileVersion = 0;
			maxSeqNumber = 0;
			Iterator iterator = listOfAllFiles.iterator();
			while (iterator.hasNext()) {
				RestoreFile file = (RestoreFile) iterator.next();
				String perm = file.getFilePermission();
				if (perm == null || "".equals(perm)) {
					continue; // skip entries without permission data
				}

				iniPath = FilePermissionUtil.getIniPath(perm);
				cloudDataDir = FilePermissionUtil.getDataDir(perm);
				cloudTransLogDir = FilePermissionUtil.getTransLogDir(perm);

				String rId = FilePermissionUtil.getSeqNumber(perm);
				String fId = FilePermissionUtil.getFileVersion(perm);

				long inputRId = rId == null ? 0 : Long.parseLong(rId);
				long inputFId = fId == null ? 0 : Long.parseLong(fId);
				// Example: entries with sequence numbers 5, 9 and 7 leave maxSeqNumber at 9.
				if (maxSeqNumber < inputRId) {
					maxSeqNumber = inputRId;
				}
				if (maxFileVersion < inputFId) {
					maxFileVersion = inputFId;
				}
				// Once an entry has both an ini path and a data directory, configured stays true;
				// only a later entry missing the transaction-log directory can reset it, and only
				// while transaction logs are used.
				if (iniPath != null && !"".equals(iniPath) && cloudDataDir != null && !"".equals(cloudDataDir)) {
					configured = true;
				}
				if (usesTransactionLogs() && (cloudTransLogDir == null || "".equals(cloudTransLogDir))) {
					configured = false;
				}

				cloudIniPath = iniPath;
				dataPrefix = cloudDataDir;
				transLogPrefix = cloudTransLogDir;
			}
			if (configured) {
				LotusRestoreLocation loc = getRestoreLocation();
				ArrayList<RestoreFile> selectedList = context.restoreSet.getSortedSelectedFiles();
				if (loc.isIncludeIniFile()) {
					// The ini file is found by listing its parent folder and matching the exact
					// canonical path; only the first match is added.
					String iniLocation = PathUtil.getParent(cloudIniPath);
					Collection iniFiles = listRestoreFiles(iniLocation, iniLocation);
					if (iniFiles != null) {
						Iterator iter = iniFiles.iterator();
						while (iter.hasNext()) {
							RestoreFile br = (RestoreFile) iter.next();
							String path = br.getCanonicalPath();
							if (cloudIniPath.equals(path)) {
								selectedList.add(br);
								break;
							}
						}
					}
				}

				if (usesTransactionLogs()) {
					// The transaction-log directory is itself an entry in its parent's listing,
					// matched the same way.
					String transLogLocation = PathUtil.getParent(transLogPrefix);
					Collection transFiles = listRestoreFiles(transLogLocation, transLogLocation);
					if (transFiles != null) {
						Iterator iter = transFiles.iterator();
						while (iter.hasNext()) {
							RestoreFile br = (RestoreFile) iter.next();
							String path = br.getCanonicalPath();
							if (transLogPrefix.equals(path)) {
								selectedList.add(br);
								break;
							}
						}
					}
				}
				if (loc.isUseLatestVersion()) {
					loc.setFileVersion(maxFileVersion);
				}
			}
		}
		return configured;
	}

	protected final FileRestorer createRestoreFile(DownloadFileSet set, File destFile, String destPath, BlockDB blockDB,
			BlockDB blockMetaDB) {
		return new FileRestorer(context, set,
				destFile, destPath);
	}

	protected final String getLinkTargetPath(DownloadFileSet set) {
		// Returns null when the set carries link data, after writing its link file under the cache
		// temp location; otherwise it returns the set's canonical path.
		if (set == null) {
			return null;
		}

		String path = set.getCanonicalPath();
		File tempFile = FileRestorer.getTempFile(PathUtil.getParent(path),
				context.restoreSet.getCacheDirectory(), getRestoreLocation().getTempLocation());
		if (writeLinkFile(set, tempFile, true)) {
			return null;
		} else {
			return path;
		}
	}

	private boolean writeLinkFile(DownloadFileSet set, File tempFile, boolean writeFile) {
		// A set counts as a link only if its permission has both a root tag and a link path;
		// otherwise nothing is recorded and false is returned.
		if (set != null) {
			String perm = set.getFilePermission();
			String rootTag = FilePermissionUtil.getRootTag(perm);
			String path = FilePermissionUtil.getLinkPath(perm);
			if (rootTag != null && !"".equals(rootTag) && path != null && !"".equals(path)) {
				// The link file is named by the root tag and sits inside tempFile; type "T"
				// entries are directories and go to dirLinks.
				File linkFile = new File(tempFile, rootTag);
				if ("T".equals(set.getType())) {
					dirLinks.put(new File(set.getFileSystemObjectTargetPath()), linkFile);
				} else {
					fileLinks.put(new File(set.getFileSystemObjectTargetPath()), linkFile);
				}
				// With writeFile false only the maps are filled, which lets later path resolution
				// see the links before anything is written.
				if (writeFile) {
					logStatus(context.messages.getMessage("LOTUS_CREATE_LINK_FILE", linkFile.getAbsolutePath()));
					if (!PathUtil.exists(tempFile)) {
						PathUtil.mkdirs(tempFile);
					}
					BufferedWriter versionbw = null;
					try {
						try {
							// Written with the platform default charset; the writer is closed in
							// finally, and any write failure is only logged, so the method still
							// returns true.
							versionbw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(linkFile.getAbsolutePath())));
							versionbw.write(path);
						} finally {
							if (versionbw != null) {
								versionbw.close();
							}
						}
					} catch (Exception ex) {
						logStatus(context.messages.getMessage("LOTUS_FAILED_TO_CREATE_LINK_FILE", linkFile.getAbsolutePath()));
					}
				}
				return true;
			} else
				return false;
		} else
			return false;
	}

	protected final void restoreFiles(DownloadFileSetTree filter, String destination, Collection files) {
		try {
			LotusRestoreLocation loc = getRestoreLocation();
			// Raw-file restores skip all Notes handling and use the parent's generic file restore.
			if (loc.isRestoreRawFiles()) {
				super.restoreFiles(filter, destination, files);
			} else if (loc.isRestoreToOriginal() || loc.isRestoreToAlternate()) {
				if (configured == false) {
					throw new Exception(context.messages.getMessage("LOTUS_MISSING_RESTORE_CONFIG"));
				}
				collectDownloadSets(filter);
				// The temp working dir is cleared before and after the restore; the return inside
				// try still runs the finally cleanup.
				PathUtil.delete(tempWorkingDir);
				try {
					if (getRestoreLocation().isRestoreToAlternate()) {
						restoreToAlternate();
						return;
					}
					restoreInPlace();
				} finally {
					PathUtil.delete(tempWorkingDir);
				}
			} else {
				throw new RuntimeException("[CloudRestoreLotusNotesCmd.restoreFiles] Unknown restore type.");
			}
		} catch (Throwable ex) {
			// Any throwable, checked or not, propagates unchanged rather than wrapped.
			throw rethrow(ex);
		}
	}

	private void collectDownloadSets(DownloadFileSetTree filter) throws UserInterruptedException {
		// Polls until the filter has finished and its queue is drained, sleeping 500 ms whenever
		// the queue is empty and checking for interruption on each pass.
		while (!filter.isFinished() || !filter.isQueueEmpty()) {
			if (context.isInterrupted()) {
				throw new UserInterruptedException(context.messages.getMessage("USER_INTERRUPTED"));
			}
			if (filter.isQueueEmpty()) {
				new Sleeper().sleep(500L);
			} else {
				DownloadFileSet set;
				if ((set = filter.next()) == null) {
					continue;
				}
				List subsets = new ArrayList(32);
				expandFileSet(set, subsets);
				while (subsets.size() > 0) {
					DownloadFileSet subset;
					String subCPath;
					// Checks run in order: exact ini path, then a transaction-log file under a
					// non-empty transLogPrefix, then link, then database; entries matching none
					// are dropped.
					if ((subCPath = (subset = (DownloadFileSet) subsets.remove(0)).getCanonicalPath()).equals(cloudIniPath)) { // ini file full path
						if (getRestoreLocation().isIncludeIniFile()) {
							iniSet = subset;
						}
					} else if (transLogPrefix != null && !"".equals(transLogPrefix) && subCPath.startsWith(transLogPrefix)
							&& LotusBackupManager.isTransLogFile(subCPath)) { // standalone transaction logs full path
						if (usesTransactionLogs()) {
							transLogSets.add(subset);
						}
					} else {
						if (LotusUtils.hasRootTag(subset)) {
							linkSets.add(subset);
						} else if (FilePermissionUtil.isDatabase(subset.getFilePermission())) { // database
							// Databases are deduplicated by canonical path, since expanded sets
							// may repeat the same file.
							if (!containsSet(dbSets, subset)) {
								dbSets.add(subset);
							}
						}
					}
				}
			}
		}
	}

	protected void restoreInPlace() throws Exception {
		// At least one database must have been collected.
		if (dbSets.size() == 0) {
			throw new Exception(context.messages.getMessage("NO_DB_SELECTED_RESTORE"));
		}

		LotusBackupManager notesManager = null;
		String parentDir;
		// The ini's parent folder must already exist locally; a missing ini file itself is allowed
		// only when the ini is being restored.
		if ((parentDir = PathUtil.getParent(iniPath)) != null && !PathUtil.exists(new File(parentDir))) {
			throw new Exception(context.messages.getMessage("LOTUS_MISSING_INI_PARENT_FOLDER"));
		}
		if (PathUtil.exists(new File(iniPath))) {
			notesManager = createNotesManager(iniPath);
		}
		if (context.isInterrupted()) {
			// Interruption ends the restore silently, without an exception.
			return;
		}
		if (notesManager != null) {
			boolean isNotesRunning;
			if (isNotesRunning = ensureNotesStopped(notesManager)) {
				waitUntilStopped(notesManager);
			}
		} else {
			if (iniSet == null) {
				throw new Exception(context.messages.getMessage("LOTUS_MISSING_INI_FILE"));
			}
		}
		if (iniSet != null) {
			// The ini is restored into the temp working dir first; waitForTasks lets pending
			// restore tasks finish before a Notes manager is created from iniPath.
			restoredIniFile = restoreLinkedFile(iniSet, null,
					getIniTargetDir(), true);
			waitForTasks();
			if (notesManager == null) {
				notesManager = createNotesManager(iniPath);
			}
		}

		restoreDatabases(notesManager, true, getRestoreLocation().isRevertOnFailure(), true);

		if (iniSet != null) {
			// Only after the databases are restored is the temp ini copied to its final target,
			// iniPath or overrideDataDir.
			PathUtil.copyFile(restoredIniFile.getAbsolutePath(), getIniTarget());
		}
	}

	protected void restoreToAlternate() throws Exception {
		if (dbSets.size() == 0) {
			throw new Exception(context.messages.getMessage("NO_DB_SELECTED_RESTORE"));
		}
		LotusRestoreLocation loc = getRestoreLocation();
		// The alternate install's own ini supplies dataDir and txLogDir, which switch
		// getTargetPath onto link resolution and mapped paths.
		LotusBackupManager notesManager = createNotesManager(loc.getIniPath());
		dataDir = notesManager.getDataDir();
		txLogDir = getTransactionLogDir(notesManager);
		boolean isNotesRunning;
		if (context.isInterrupted()) {
			return;
		}

		if (isNotesRunning = ensureNotesStopped(notesManager)) {
			waitUntilStopped(notesManager);
		}
		// No ini is copied and link files are not written back in this mode.
		restoreDatabases(notesManager, true, loc.isRevertOnFailure(), false);
	}

	protected boolean shouldSkip(String dbName) {
		// Hook for subclasses; the base restores every database.
		return false;
	}

	/**
	 * File links are consulted for a file and directory links for a directory.
	 */
	private File resolveLinkedFile(File path, boolean isDirectory) {
		// A match replaces the path with the link file; later entries then compare against that
		// replacement.
		File result = path;
		Map<File, File> links = fileLinks;
		if (isDirectory) {
			links = dirLinks;
		}
		for (Map.Entry<File, File> entry : links.entrySet()) {
			File key = entry.getKey();
			File value = entry.getValue();
			if (key.equals(result)) {
				result = value;
			}
		}
		// The parent is resolved as a directory, recursively, until PathUtil.getParent gives null;
		// example: dirLinks {/a/b → /c/tag} turns file /a/b/db.nsf into /c/tag/db.nsf.
		String parentPath;
		if ((parentPath = PathUtil.getParent(result
				.getAbsolutePath())) != null) {
			File absoluteParent = new File(parentPath);
			File resolvedParent = resolveLinkedFile(new File(parentPath), true);
			if (!resolvedParent.equals(absoluteParent)) {
				return new File(resolvedParent, PathUtil.getName(result.getPath()));
			}
		}
		return result;
	}

	protected final void restoreDatabases(LotusBackupManager notesManager, boolean showProgressBar, boolean restoreFileVer, boolean recoverSetLinkFile)
			throws Exception {
		if (context.isInterrupted()) {
			return;
		}

		// Links are recorded first, without writing, so getTargetPath can resolve linked
		// directories for the databases below.
		if (linkSets != null) {
			for (DownloadFileSet subset : linkSets) {
				writeLinkFile(subset, new File(PathUtil.getParent(subset.getCanonicalPath())), false);
			}
		}

		int index = 0;
		@SuppressWarnings("unchecked")
		ArrayList<DownloadFileSet> remoteDbSetList = new ArrayList();
		if (dbSets != null) {
			for (DownloadFileSet subset : dbSets) {
				if (context.isInterrupted() == true)
					return;
				if (shouldSkip(subset.getName()))
					continue;
				String clusterTag = FilePermissionUtil.getClusterTag(subset.getFilePermission());
				// Only a LotusDominoRestore instance diverts cluster-tagged databases to the
				// remote list; every other database is restored right away.
				boolean restoreType = (this instanceof LotusDominoRestore) && clusterTag != null && !"".equals(clusterTag);
				// Works as a flag: it becomes 1 once any remote database is seen and never returns
				// to 0.
				index |= restoreType ? 1 : 0;
				if (restoreType) {
					remoteDbSetList.add(subset);
				} else {
					restoreLinkedFile(subset,
							null, getTargetPath(subset), true);
				}
			}
		}
		// Transaction logs are restored only alongside remote databases; otherwise the collected
		// log sets are discarded.
		if (index != 0 && dbSets != null && dbSets.size() > 0) {
			if (transLogSets != null) {
				for (DownloadFileSet set : transLogSets) {
					String transLogPath;
					transLogPath = getRelativeTargetPath(set, cloudTransLogDir);
					File restoreFile_ = restoreLinkedFile(set, null, transLogPath, true);
					restoredFiles.add(restoreFile_);
				}
			}
		} else {
			if (transLogSets != null) {
				transLogSets.clear();
			} else {
				transLogSets = new ArrayList<DownloadFileSet>();
			}
		}

		// Queued restore tasks must finish before the data directory is checked and the hook runs.
		waitForTasks();
		if (context.isInterrupted()) {
			return;
		}

		File file;
		if (!PathUtil.exists(file = new File(notesManager.getDataDir()))) {
			PathUtil.mkdirs(file);
		}

		// subclasses restore the collected remote database sets
		restoreDatabaseSets(notesManager, remoteDbSetList, getRestoreLocation().getFileVersion(), true, restoreFileVer);

		if (context.isInterrupted()) {
			return;
		}

		// Link files are written to disk, next to each set's cloud parent path, only when the
		// caller asks for it (in-place restores).
		if (linkSets != null && recoverSetLinkFile) {
			for (DownloadFileSet subset : linkSets) {
				writeLinkFile(subset, new File(PathUtil.getParent(subset.getCanonicalPath())),
						recoverSetLinkFile);
			}
		}
	}

	/**
	 * Base does nothing, so remote databases are only restored by subclasses that override this.
	 */
	protected void restoreDatabaseSets(LotusBackupManager notesManager, ArrayList<DownloadFileSet> databaseSetList, long fileVersion, boolean showProgressBar, boolean isRevertAtFailure)
			throws Exception {
	}

	protected LotusBackupManager createNotesManager(String iniLoc) {
		// Passes the negation of the static BackupOptions.customDataDir flag.
		return LotusBackupManager.getNotesManager(iniLoc, !BackupOptions.customDataDir);
	}

	protected final String getIniTarget() {
		// A non-empty overrideDataDir replaces the cloud ini path.
		String ret = iniPath;
		if (overrideDataDir != null && !"".equals(overrideDataDir))
			ret = overrideDataDir;
		return ret;
	}

	protected final String getIniTargetDir() {
		String ret = iniPath;
		if (overrideDataDir != null && !"".equals(overrideDataDir))
			ret = overrideDataDir;
		// Same choice as getIniTarget, but mapped under the temp working dir.
		return toLocalPath(ret);
	}

	protected final String getTargetPath(DownloadFileSet set) {
		// Base directory is the local dataDir when set, else the cloud data directory; a null set
		// returns that base.
		String ret = cloudDataDir;
		if (dataDir != null && !"".equals(dataDir))
			ret = dataDir;
		if (set == null)
			return ret;
		String cPath = set.getCanonicalPath();
		// Only when dataDir is set (alternate restore) are links resolved and a non-empty location
		// mapping allowed to win.
		if (dataDir != null && !"".equals(dataDir)) {
			File f = resolveLinkedFile(new File(cPath),
					"T".equals(set.getType()));
			String newPath = f.getAbsolutePath();
			String remoteLoc;
			if ((remoteLoc = getRestoreLocation()
					.getMappedPath(newPath)) != null
					&& !"".equals(remoteLoc)) {
				return remoteLoc;
			}
		}
		if (ret != null && !"".equals(ret)) {
			// Otherwise the cloud dataPrefix in the path is replaced by the base directory.
			cPath = StringUtil.replace(cPath, dataPrefix, ret, 1);
		}
		return cPath;
	}

	protected final String getRelativeTargetPath(DownloadFileSet set) {
		String ret = cloudDataDir;
		if (dataDir != null && !"".equals(dataDir))
			ret = dataDir;
		// Like getTargetPath, but every result is mapped into the temp working dir.
		String targetDir = toLocalPath(ret);
		if (set == null)
			return targetDir;
		String cPath = set.getCanonicalPath();
		if (dataDir != null && !"".equals(dataDir)) {
			File f = resolveLinkedFile(new File(cPath),
					"T".equals(set.getType()));
			String newPath = f.getAbsolutePath();
			String remoteLoc;
			if ((remoteLoc = getRestoreLocation()
					.getMappedPath(newPath)) != null
					&& !"".equals(remoteLoc)) {
				return toLocalPath(remoteLoc);
			}
		}
		// Paths outside the data directory keep their cloud layout, only localized.
		if (!cPath.startsWith(dataPrefix)) {
			return toLocalPath(cPath);
		}
		if (targetDir != null && !"".equals(targetDir)) {
			cPath = StringUtil.replace(cPath, dataPrefix, targetDir, 1);
		}
		return cPath;
	}

	private String getRelativeTargetPath(DownloadFileSet set, String prefix) {
		// The local transaction-log directory, when known, wins over the given prefix;
		// transLogPrefix is the part replaced.
		String targetDir = prefix;
		if (txLogDir != null && !"".equals(txLogDir))
			targetDir = txLogDir;
		targetDir = toLocalPath(targetDir);
		if (set == null)
			return targetDir;
		String cPath = set.getCanonicalPath();
		if (!cPath.startsWith(transLogPrefix)) {
			return toLocalPath(cPath);
		}
		if (targetDir != null && !"".equals(targetDir)) {
			cPath = StringUtil.replace(cPath, transLogPrefix, targetDir, 1);
		}
		return cPath;
	}

	protected final String getTransactionLogDir(LotusBackupManager notesManager) {
		String transLogDir = null;
		// Null whenever transaction logs are not used.
		if (usesTransactionLogs()) {
			transLogDir = notesManager.getTransactionLogDir();
		}
		return transLogDir;
	}

	protected boolean usesTransactionLogs() {
		// Base is false, which turns off transaction-log checks in config loading, collection and
		// getTransactionLogDir.
		return false;
	}

	/*
	 * return true if user choose yes, return false if user choose no
	 */
	protected final boolean confirmOverwrite(String msg) {
		if (OverwriteChoice.YES_TO_ALL == userOption) {
			return true;
		} else if (OverwriteChoice.NO_TO_ALL == userOption) {
			return false;
		}

		// Prompt type 3; a plain YES applies to this call only, and any answer other than YES or
		// YES_TO_ALL returns false.
		userOption = context.prompt(3, new String[] { msg });
		if (OverwriteChoice.YES != userOption && OverwriteChoice.YES_TO_ALL != userOption) {
			return false;
		} else {
			return true;
		}
	}

	protected boolean ensureNotesStopped(LotusBackupManager notesManager) throws UserInterruptedException {
		// Only checks and asks; declining throws UserInterruptedException, while accepting returns
		// true with Notes still running.
		boolean isNotesRunning = notesManager.isRunning();
		if (isNotesRunning && !confirmOverwrite(context.messages.getMessage("LOTUS_NOTES_RESTORE_ASK_SHUTDOWN"))) {
			throw new UserInterruptedException(context.messages.getMessage("USER_INTERRUPTED"));
		}
		return isNotesRunning;
	}

	protected boolean waitUntilStopped(LotusBackupManager notesManager) throws UserInterruptedException {
		// Re-checks with no pause until Notes reports not running, asking again on each pass
		// unless YES_TO_ALL was chosen; it returns only true.
		while (ensureNotesStopped(notesManager))
			;
		return true;
	}

	/**
	 * An empty or null file name yields null, which callers store as is; any exception is rethrown. The
	 * temp copy is moved into place before the restorer runs, and overwriting is forced.
	 */
	protected final File restoreLinkedFile(DownloadFileSet fileSet, String linkTargetRelativePath, String fileName, boolean showProgressBar) {
		if (fileName != null && !"".equals(fileName)) {
			try {
				File file = new File(fileName);
				// The temp copy comes from the cache directory and the location's temp setting;
				// parent folders of the target are created first.
				File tempFile = FileRestorer
						.getTempFile(fileName,
								context.restoreSet.getCacheDirectory(), getRestoreLocation().getTempLocation());
				PathUtil.mkdirs(file.getParentFile());
				PathUtil.moveFile(tempFile, file);
				FileRestorer restoreFile;
				(restoreFile = createRestoreFile(fileSet, file,
						file.getAbsolutePath(), null, null)).setOverwriteOption(YES_TO_ALL_OPTIONTYPE);
				// The restorer runs on the calling thread through run().
				restoreFile.run();
				return file;
			} catch (Exception ex) {
				throw rethrow(ex);
			}
		}
		return null;
	}

	protected final void waitForTasks() {
		// Polls every 500 ms with no timeout and no interruption check.
		while (context.taskRunner.getRunningTasks().size() > 0) {
			new Sleeper().sleep(500L);
		}
	}

	protected final void logMessage(String msg) {
		// Writes to the Lotus log as well as the status log.
		LotusUtils.log(msg);
		logStatus(msg);
	}

	private void logStatus(String msg) {
		context.logger.info(msg);
		// -1 is passed to updateStatus with an empty second argument.
		context.logger.updateStatus(msg, "", -1);
	}

	public final String toLocalPath(String targetPath) {
		if (targetPath == null)
			return null;
		// Example with separator "\": temp dir "T:\work\" and "C:\Data\a.nsf" become
		// "T:\work\C_\Data\a.nsf"; a UNC path "\\srv\x" becomes "T:\work\__\srv\x".
		targetPath = StringUtil.replaceAll(targetPath, ":", "_");
		// tweak to target UNC path
		if (targetPath.startsWith("\\\\")) {
			targetPath = new StringBuffer().append("__").append(File.separator).append(targetPath.substring(2)).toString();
		}
		if (!targetPath.startsWith(File.separator))
			targetPath = new StringBuffer().append(File.separator).append(targetPath).toString();
		// The temp dir's trailing separator is dropped so the joined path has a single separator.
		if (tempWorkingDir != null && !"".equals(tempWorkingDir)) {
			targetPath = new StringBuffer().append(StringUtil.removeTrailing(tempWorkingDir, File.separator)).append(targetPath).toString();
		}
		return targetPath;
	}

	private static boolean containsSet(ArrayList<DownloadFileSet> sets, DownloadFileSet set) {
		if (set == null)
			return false;
		// Sets match by canonical path; null entries in the list never match.
		String cPath = set.getCanonicalPath();
		for (DownloadFileSet fileSet : sets) {
			DownloadFileSet localSet;
			String localPath = (localSet = fileSet) == null ? null : localSet.getCanonicalPath();
			if (cPath.equals(localPath))
				return true;
		}
		return false;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Called as "throw rethrow(ex)": T is inferred as RuntimeException, so the cast is
		// unchecked and the original exception leaves unchanged; the declared return type only
		// lets callers write throw, and the method never returns.
		throw (T) thrown;
	}
}
