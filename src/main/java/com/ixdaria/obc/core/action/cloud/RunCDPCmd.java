/*
 * Runs continuous data protection for one source folder. A native watcher is started in the
 * constructor and fed a deduplicated watch list. It reports file changes to addChangeInfo, which
 * drops excluded paths and submits each remaining change to destQueue. Each doAction call reloads
 * the home list and user profiles into per-backup-set entries that hold one CdpQueue per
 * destination. Once a set's interval has passed and no run is marked active, doAction flushes its
 * non-empty queues and calls the subclass's runCdp. shutdown is the final call: it stops intake,
 * flushes queues, closes the logger and releases the native handle.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.MSVMExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.afc.util.AbstractTimedTask;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.Monitor;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.afc.util.TaskExecutor;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupFileEvent;
import com.ixdaria.obc.core.bset.file.CdpBackupSetEntry;
import com.ixdaria.obc.core.bset.file.CdpListener;
import com.ixdaria.obc.core.bset.file.CdpQueue;
import com.ixdaria.obc.core.bset.file.CdpRecord;
import com.ixdaria.obc.core.bset.file.CdpSupport;
import com.ixdaria.obc.core.idlebkp.IdleBackupGuard;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.LegacyProfile;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.AbstractCDPSettings;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.FileCDPSettings;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.CdpException;
import com.alrero.backupcmd.RotatingFileErrorLogger;
import com.alrero.backupcmd.RotatingFileLogger;
import com.alrero.backupcmd.StatusUpdater;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Security;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Subclasses supply runCdp, call registerListener to attach the change listener, and call shutdown
 * to tear everything down.
 */
public abstract class RunCDPCmd extends AbstractTimedTask implements CdpSupport {

	static {
		// Starts the idle-backup guard and loads the native library that matches the JVM width.
		// Any Throwable, including a missing library, is printed and swallowed so the class still
		// loads, but the native methods would then throw UnsatisfiedLinkError when called.
		try {
			IdleBackupGuard.start();

			if (AppConfig.is64Bit) {
				System.loadLibrary("cbsX64");
			} else {
				System.loadLibrary("cbsX86");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Begins native watching of sPath and returns a handle; the constructor stores it in handle,
	 * which updateCDP and stopCDP take.
	 */
	public native long startCDP(String sPath);

	/**
	 * Replaces the native watch list; loadWatchList passes the list size along with it and calls
	 * it only when the list has changed.
	 */
	public native void updateCDP(long lHandle, int iSize, ArrayList alFiles);

	public native void stopCDP(long lHandle);

	/**
	 * Invoked by doAction after the set's queues are flushed; sFullPath is a timestamp string,
	 * alEvents holds one BackupSetEvent per destination, and lStartTime is taken just before the
	 * events are built.
	 */
	protected abstract void runCdp(ProjectInfo pjHome, BackupSetType bsProfile, String sFullPath, ArrayList alEvents,
	                               String sDestPath, long lStartTime)
		throws MSExchangeExpt, MSVMExpt, SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary,
		SQLServerExpt.VersionMismatch, SystemStateExpt.SystemStateNotAvailable, CdpException;

	/**
	 * Null when RegistryReader is disabled or its construction failed; every step that needs it
	 * (work-dir relocation, pipe path, exclusions, the STOP message) is then skipped.
	 */
	private static RegistryReader pathHelper = null;

	private CdpListener changeListener = new CdpChangeListener(this);

	protected final TaskExecutor workQueue = new TaskExecutor(CdpSupport.threadGroup, 1);
	private final TaskExecutor destQueue = new TaskExecutor(CdpSupport.threadGroup, 1);

	/**
	 * Set once by shutdown; volatile so that addChangeInfo calls on other threads see it and drop
	 * further changes.
	 */
	private volatile boolean interrupted = false;

	/**
	 * Maps a settings folder path from the home list to its ProjectInfo; reloadSettings rebuilds
	 * it whenever the home list file changes.
	 */
	private volatile HashMap homeSettings = new HashMap();

	/**
	 * One CdpBackupSetEntry per CDP-enabled file backup set, each mapping a destination to its
	 * CdpQueue; entries are added or updated here but never removed.
	 */
	private volatile ArrayList backupSets = new ArrayList(16);
	/**
	 * Watch list last sent to updateCDP; null until the first send, so the first loadWatchList
	 * call always sends.
	 */
	private ArrayList lastWatchList = null;

	private BackupFileEvent changeNotifier = new BackupFileEvent();

	private Monitor monitor = new Monitor();

	/**
	 * Time of the last home-list scan; zero forces a scan on the first reload.
	 */
	private long lastScanTime = 0L;

	private File sourceDir;

	protected long handle;

	private ArrayList excludedPaths;

	private File workDir;

	private String pipePath;

	private File homeTxtFile;

	private RotatingFileLogger logger;

	/**
	 * One value shared by all homes; a setting file whose modification time equals it is not
	 * reloaded.
	 */
	private long lastModifiedTime = 0;

	private static final ObcRes messages;

	static {
		// Caches successful DNS lookups for 3600 seconds, setting both the legacy and the standard
		// security property.
		Security.setProperty("sun.net.inetaddr.ttl", "3600");
		Security.setProperty("networkaddress.cache.ttl", "3600");

		try {
			// A failure here leaves pathHelper null instead of failing class loading.
			if (com.ixdaria.afc.util.RegistryReader.enabled)
				pathHelper = new RegistryReader();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		messages = com.ixdaria.obc.core.ProjectInfo.getResources();
	}

	public RunCDPCmd(String sPath) {
		super(15 * 1000L);

		// The native watcher starts before any other field is set up, so an exception here aborts
		// construction.
		handle = startCDP(sPath);

		sourceDir = new File(sPath);
		workDir = sourceDir;

		// With the path helper, the work directory moves under the returned shell folder but keeps
		// the source folder's name; an empty lookup keeps the source directory. Example: source
		// folder home and shell folder X give X/home.
		if (pathHelper != null) {
			String sPath2 = pathHelper.getSHfolderPath((short) 35);
			if (!"".equals(sPath2)) {
				String sTemp = sourceDir.getName();
				workDir = new File(sPath2 + File.separator + sTemp);
			} else {
				workDir = sourceDir;
			}

			// The pipe name uses the canonical folder name, falling back to the absolute name if
			// canonicalization throws.
			try {
				pipePath = pathHelper.getPipeSlotPath() + File.separator + sourceDir.getCanonicalFile().getName();
			} catch (Exception ex) {
				pipePath = pathHelper.getPipeSlotPath() + File.separator + sourceDir.getAbsoluteFile().getName();
			}
		}

		// Derived from workDir, so this must follow the relocation above.
		homeTxtFile = com.ixdaria.obc.core.ProjectInfo.getHomeTxtFile(workDir);

		{
			// create the file logger
			File fLogDir = new File(workDir, "log");
			if (!fLogDir.exists()) {
				com.ixdaria.afc.util.NameDecoder.createDirectory(fLogDir, true);
			}
			logger = new RotatingFileErrorLogger(new File(fLogDir, "cdp.log"), 262144L, 10, 5000L);
		}

		// Built only after workDir and sourceDir are settled, since buildExcludedPaths reads both.
		excludedPaths = buildExcludedPaths();

		{
			// start the logger in background
			Thread thrLogger = new Thread(CdpSupport.threadGroup, logger, "RunCDPCmd.Logger");
			// Daemon so that the logger thread does not keep the JVM alive.
			thrLogger.setDaemon(true);
			thrLogger.start();
		}

		log(new StringBuffer().append("[info] Operating System Name = '").append(AppConfig.osName).append("'")
		                      .toString());
		log(new StringBuffer().append("[info] Operating System Version = '").append(AppConfig.osVersion).append("'")
		                      .toString());
		log("[info] Continuous Backup Version = '1.9.2.22'");
		if (debugEnabled2 && homeTxtFile != null) {
			log(new StringBuffer().append("[info] home.txt Location = '").append(homeTxtFile.getPath()).append("'")
			                      .toString());
		}
		log("[info] Continuous Backup Start");
	}

	/**
	 * Receives one file change; debug output shows byAction 1 to 4 as Added, Removed, Modified and
	 * Renamed. The change is dropped after shutdown, when no backup set is loaded, or when
	 * sFromPath lies under an excluded prefix; otherwise it becomes a CdpRecord queued on
	 * destQueue.
	 */
	public void addChangeInfo(String sFromPath, String sToPath, byte byAction) {
		if (debugEnabled2) {
			String sAction;
			switch (byAction) {
				case (byte) 1:
					sAction = "Added";
					break;

				case (byte) 2:
					sAction = "Removed";
					break;

				case (byte) 3:
					sAction = "Modified";
					break;

				case (byte) 4:
					sAction = "Renamed";
					break;

				default:
					sAction = "Unknown";
					break;
			}
			System.out.println(MessageFormat.format("[RunCDPCmd.addChangeInfo] sFromPath=''{0}'', " +
			                                            "sToPath=''{1}'', byAction=''{2}''", sFromPath, sToPath,
			                                        sAction));
		}

		if (interrupted) {
			if (debugEnabled2) {
				System.out.println("[RunCDPCmd.addChangeInfo] bInterrupted");
			}
			return;
		}

		// Skip this un-necessary change filter there is no backup sets
		if (backupSets.isEmpty()) {
			if (debugEnabled2) {
				System.out.println("[RunCDPCmd.addChangeInfo] alCdpBackupSets.isEmpty()");
			}
			return;
		}

		// Lower-cased to match the lower-cased excludedPaths entries, so the test ignores case;
		// only sFromPath is tested. Example: prefix c:\obc\ excludes C:\OBC\log\cdp.log, but not
		// C:\OBCX\a, because the prefix ends with a separator.
		String sTmpPath = sFromPath.toLowerCase();
		boolean bIsDefaultEXcludePath = false;
		for (Iterator it = excludedPaths.iterator(); it.hasNext(); ) {
			String sPrefixPath = (String) it.next();
			if (com.ixdaria.obc.core.DebugLog.debugEnabled) {
				com.ixdaria.obc.core.DebugLog.logDebugToFile(
					new StringBuffer().append("path ").append(sFromPath).append(" PrefixPath ").append(sPrefixPath)
					                  .toString());
			}

			if (sTmpPath.startsWith(sPrefixPath)) {
				if (com.ixdaria.obc.core.DebugLog.debugEnabled) {
					com.ixdaria.obc.core.DebugLog.logDebugToFile(
						new StringBuffer().append("Exclude path ").append(sFromPath).append(" PrefixPath ")
						                  .append(sPrefixPath).toString());
				}
				bIsDefaultEXcludePath = true;
				break;
			}
		}

		if (bIsDefaultEXcludePath) {
			if (debugEnabled2) {
				System.out.println("[RunCDPCmd.addChangeInfo] isDefaultExcludedPath(sFromPath)");
			}
			return;
		}

		try {
			CdpRecord task = new CdpRecord(byAction, sFromPath, sToPath);

			// put the change task to the destination queue
			Add2DestQueueTask add2DestQueueTask = new Add2DestQueueTask(this, task, (byte) 0);
			// Handing the record to destQueue keeps this callback short; any failure while
			// building or submitting it is logged instead of reaching the caller.
			destQueue.submit(add2DestQueueTask, "Add2DestQueue", false);
		} catch (Throwable thr) {
			logger.log(new StringBuffer().append(LogHelper.timestamp()).append(thr.getMessage()).toString());
			((RotatingFileErrorLogger) logger).logThrowable(thr);
		}
	}

	protected final void registerListener() {
		// Subclasses call this to attach the change listener; shutdown detaches it.
		changeNotifier.addListener(changeListener);
	}

	/**
	 * Reloads settings, then runs a backup for each set whose interval has elapsed, unless a CDP
	 * run is already marked as running. Example: an interval of 10 gives 60000 * 10 = 600000 ms,
	 * so the set qualifies once more than ten minutes have passed since its start time.
	 */
	public void doAction() {
		try {
			reloadSettings();

			for (Iterator it = backupSets.iterator(); it.hasNext(); ) {
				CdpBackupSetEntry cdpEntry = (CdpBackupSetEntry) it.next();
				BackupSetType bsProfile = cdpEntry.getProfile();
				FileCDPSettings cdpSetting = (FileCDPSettings) bsProfile.getCdpSettings();
				int iInterval = cdpSetting.getBackupInterval();
				boolean bTimeToRun = System.currentTimeMillis() > cdpEntry.getStartTime() + 60000L * iInterval;

				if (bTimeToRun) {
					StatusUpdater sUpdater =
						new StatusUpdater(bsProfile.getDirectory(), "BACKUP_CDP_RUNNING_STATUS", null);

					if (!sUpdater.isRunning()) {
						boolean bNoChangeFound = true;
						HashMap hmCdpQueues = cdpEntry.getAttributes();

						// Flushes every non-empty destination queue; a run happens only if at
						// least one queue had entries.
						for (Iterator it1 = hmCdpQueues.values().iterator(); it1.hasNext(); ) {
							CdpQueue queue = (CdpQueue) it1.next();
							if (!queue.isEmpty()) {
								queue.flush();
								bNoChangeFound = false;
							}
						}

						if (!bNoChangeFound) {
							long lStartTime = System.currentTimeMillis();

							ProjectInfo pjHome = cdpEntry.getContext();
							String sFullPath = LogHelper.timestamp(System.currentTimeMillis());
							// Same destination map as above; one BackupSetEvent is built for each
							// destination id.
							HashMap hmDests = cdpEntry.getAttributes();
							ArrayList alEvents = new ArrayList(hmDests.size());
							for (Iterator it2 = hmDests.keySet().iterator(); it2.hasNext(); ) {
								AbstractDestination dest = (AbstractDestination) it2.next();
								BackupSetEvent event = new BackupSetEvent(dest.getId());
								alEvents.add(event);
							}

							String sDestPath = bsProfile.getDeltaDirName(UserProfile.getTimeZone());
							runCdp(pjHome, bsProfile, sFullPath, alEvents, sDestPath, lStartTime);

							// The start time is reset only after a run, so a set with no changes
							// is checked again on the next call.
							cdpEntry.resetStartTime();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the whole pass, so the remaining backup sets wait for the next
			// call.
			log(messages.getMessage("CDP_FAILED_TO_RUN", e.getMessage()));
			e.printStackTrace();
		}

	}

	/**
	 * Order matters: interrupted is set first so new changes are dropped before the queues are
	 * flushed; destQueue is shut down after the listener is removed; the guard is stopped and the
	 * logger closed even if that throws; the native handle is released last.
	 */
	protected final void shutdown() {
		interrupted = true;
		monitor.stop();

		for (Iterator it = backupSets.iterator(); it.hasNext(); ) {
			CdpBackupSetEntry cdpEntry = (CdpBackupSetEntry) it.next();
			HashMap hmCdpQueues = cdpEntry.getAttributes();
			for (Iterator it1 = hmCdpQueues.values().iterator(); it1.hasNext(); ) {
				CdpQueue queue = (CdpQueue) it1.next();
				if (!queue.isEmpty()) {
					try {
						queue.flush();
					} catch (IOException e) {
						// A failed flush is logged and the remaining queues are still flushed.
						log(new StringBuffer().append("[error] ").append(e.getMessage()).toString());
					}
				}
			}
		}

		if (pathHelper != null)
			pathHelper.sendPipe(pipePath, "STOP");

		try {
			changeNotifier.removeListener(changeListener);
			destQueue.shutdown(true);
		} catch (Exception e) {
			if (e.getMessage() == null) {
				log(new StringBuffer().append("[error] ").append(e.toString()).toString());
			} else {
				log(new StringBuffer().append("[error] ").append(e.getMessage()).toString());
			}
		} finally {
			IdleBackupGuard.stop();
			log("[info] Continuous Data Protection stop");
			logger.close();
		}

		stopCDP(handle);
	}

	/**
	 * Every entry is lower-cased and ends with a separator, to suit the prefix test in
	 * addChangeInfo. Folder lookups that return an empty string are skipped. When the path helper
	 * is available, the source directory, each listed home and the working directory are excluded.
	 */
	private ArrayList buildExcludedPaths() {
		ArrayList alExcludePaths = new ArrayList();
		if (pathHelper == null)
			return alExcludePaths;
		String sPath = "";

		sPath = pathHelper.getSHfolderPath((short) 36);
		if (!"".equals(sPath)) {
			sPath = pathHelper.getLongPathName(sPath);
			if (!sPath.endsWith(File.separator)) {
				sPath += File.separator;
			}
			alExcludePaths.add(sPath.toLowerCase());
		}

		sPath = pathHelper.getSHfolderPath((short) 38);
		if (!"".equals(sPath)) {
			sPath = pathHelper.getLongPathName(sPath);
			if (!sPath.endsWith(File.separator)) {
				sPath += File.separator;
			}
			alExcludePaths.add(sPath.toLowerCase());
		}

		// source directory
		sPath = pathHelper.getLongPathName(sourceDir.getAbsolutePath());
		if (!sPath.endsWith(File.separator))
			sPath += File.separator;
		alExcludePaths.add(sPath.toLowerCase());

		// exclude home user directories (home user listed in home.txt)
		ArrayList alList = com.ixdaria.obc.core.ProjectInfo.readHomeListSilently(workDir);
		for (int i = 0, len = alList.size(); i < len; i++) {
			sPath = (String) alList.get(i);
			File homeDir = new File(sPath);
			sPath = pathHelper.getLongPathName(homeDir.getAbsolutePath());
			if (!sPath.endsWith(File.separator))
				sPath += File.separator;
			alExcludePaths.add(sPath.toLowerCase());
		}

		// working directories
		sPath = pathHelper.getSHfolderPath((short) 35);
		if (!"".equals(sPath)) {
			String sTemp = sourceDir.getName();
			File file = new File(sPath + File.separator + sTemp);
			sPath = pathHelper.getLongPathName(file.getAbsolutePath());
			if (!sPath.endsWith(File.separator))
				sPath += File.separator;
			alExcludePaths.add(sPath.toLowerCase());
		}

		return alExcludePaths;
	}

	/**
	 * Rescans the home list file when it changed at or after the last scan, reusing ProjectInfo
	 * objects for homes already known. Each home whose setting file time differs from
	 * lastModifiedTime is then reloaded, its backup sets are merged, and the native watch list is
	 * refreshed. Returns early without touching the watch list when no home is defined.
	 */
	protected final void reloadSettings() throws IOException, SAXException {
		boolean bNeedWriteLog = false;

		if (homeTxtFile.exists()) {
			long lastModified = homeTxtFile.lastModified();
			// Uses <= rather than <, so a file written in the same millisecond as the previous
			// scan is still read.
			if (lastScanTime <= lastModified) {
				bNeedWriteLog = true;

				ArrayList alProjectSettingFolderPath = com.ixdaria.obc.core.ProjectInfo.readHomeList(workDir);
				String sParentFolder = sourceDir.getCanonicalPath();

				HashMap newHomeSettings = new HashMap();
				// Walks the list from the end. A known home is removed from homeSettings, so a
				// second listing of the same path finds nothing there but finds it in
				// newHomeSettings and is logged as a duplicate. Homes no longer listed stay in the
				// old map and are dropped by clear.
				for (int i = alProjectSettingFolderPath.size() - 1; i >= 0; i--) {
					String sProjectSettingFolderPath = (String) alProjectSettingFolderPath.get(i);

					// check if home already defined
					ProjectInfo pj = (ProjectInfo) homeSettings.remove(sProjectSettingFolderPath);
					if (pj != null) {
						// update the list of used home
						newHomeSettings.put(sProjectSettingFolderPath, pj);
					} else {
						// check if duplicated home settings folder
						if (newHomeSettings.containsKey(sProjectSettingFolderPath)) {
							pj = (ProjectInfo) newHomeSettings.get(sProjectSettingFolderPath);
							String sProfileName = pj.getProfile().getName();
							String sErrMsg = messages.getMessage("CDP_CANNOT_START", sProfileName,
							                                     sProjectSettingFolderPath,
							                                     messages.getMessage(
								                                     "CDP_ANOTHER_CDP_CONTAIN_SAME_USER"));
							log(new StringBuffer().append("[erro] ").append(sErrMsg).toString());
						} else {
							pj = new ProjectInfo(sParentFolder, sProjectSettingFolderPath, false, true);
							newHomeSettings.put(sProjectSettingFolderPath, pj);
						}
					}
				}

				// Cleared and refilled in place rather than replaced by the new map.
				homeSettings.clear();
				homeSettings.putAll(newHomeSettings);

				lastScanTime = System.currentTimeMillis();
			}
		}

		if (homeSettings.isEmpty()) {
			log("[info] No user defined!");
			return;
		}

		sourceDir.getAbsolutePath();

		for (Iterator it = homeSettings.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			String sAbsoluteProjectSettingFolderPath = (String) entry.getKey();
			if (debugEnabled2) {
				log(new StringBuffer().append("[info] Load Setting Home: '")
				                      .append(sAbsoluteProjectSettingFolderPath).append("'")
				                      .toString());
			}

			try {
				ProjectInfo pj = (ProjectInfo) entry.getValue();
				UserProfile usrProp = pj.getProfile();
				if (usrProp == null)
					continue;

				// Legacy profiles are tracked through the license logon file instead of the
				// profile file.
				File settingFile = (usrProp instanceof LegacyProfile) ? pj.getLicenseLogonFile() : usrProp.getFile();

				if (!settingFile.exists())
					continue;

				// do reload only if file changed
				long lastModified = settingFile.lastModified();
				if (lastModifiedTime == lastModified)
					continue;

				pj.reload();
				addBackupSets(pj);

				lastModifiedTime = lastModified;
			} catch (Exception ee) {
				// A failing home is logged and the other homes are still processed.
				log(new StringBuffer().append("[erro] ").append(ee.getMessage()).toString());
			}
		}

		if (bNeedWriteLog) {
			// update the last reload time
			lastScanTime = System.currentTimeMillis();
		}

		// Called on every reload that finds a home; the native side is updated only when the list
		// differs.
		loadWatchList();
	}

	protected final void log(String sMessage) {
		logger.log(new StringBuffer().append(LogHelper.timestamp()).append(sMessage).toString());
	}

	/**
	 * Collects the selected paths of every loaded backup set in canonical form. Paths that cannot
	 * be found are dropped, as are paths already covered by an equal or ancestor entry.
	 */
	private void loadWatchList() {
		ArrayList alNewWatchList = new ArrayList(64);
		String sPath = null;
		boolean bAddFile = true;

		for (Iterator it = backupSets.iterator(); it.hasNext(); ) {
			CdpBackupSetEntry cdpEntry = (CdpBackupSetEntry) it.next();
			BackupSetType bsProfile = cdpEntry.getProfile();
			ArrayList alSource = bsProfile.getSelectedPaths(true);

			for (Iterator it_fil = alSource.iterator(); it_fil.hasNext(); ) {
				sPath = (String) it_fil.next();

				try {
					sPath = NameDecoder.canonicalize(sPath);
					if (debugEnabled2) {
						log(new StringBuffer().append("[info]  loadWatchList: ").append(sPath).toString());
					}
				} catch (FileNotFoundException e) {
					continue;
				}

				ListIterator li = alNewWatchList.listIterator();
				bAddFile = true;

				// An entry covers the path when it equals it or is a prefix ending at a separator
				// boundary. Example: with C:\data listed, C:\data\docs is covered because the next
				// char is a separator, but C:\database is not because the next char is b. The
				// first covering entry is kept and any further covering entries are removed.
				while (li.hasNext()) {
					String sTemp = (String) li.next();
					if (sTemp.equals(sPath) || (sPath.startsWith(sTemp) && sTemp.length() < sPath.length()
						&& (sTemp.endsWith(File.separator) || sPath.charAt(sTemp.length()) == File.separatorChar))) {
						if (bAddFile) {
							li.set(sTemp);
							bAddFile = false;
						} else {
							li.remove();
						}
					}

				}

				if (bAddFile) {
					if (debugEnabled2) {
						log(new StringBuffer().append("[info]  addWatchList: ").append(sPath).toString());
					}
					alNewWatchList.add(sPath);
				}
			}
		}

		// isSameList sorts both lists in place, so lastWatchList and the new list are left in
		// fileComparator order.
		boolean bIdentical = isSameList(lastWatchList, alNewWatchList);
		if (debugEnabled2) {
			log(new StringBuffer().append("[info]  bIdentical: ").append(bIdentical).toString());
		}
		if (bIdentical)
			return;

		if (debugEnabled2) {
			log(new StringBuffer().append("[info]  updateCDP: ").append(alNewWatchList.size()).toString());
		}
		updateCDP(handle, alNewWatchList.size(), alNewWatchList);
		lastWatchList = alNewWatchList;
	}

	/**
	 * Two nulls are equal and a single null is not; otherwise the sizes must match and, after
	 * sorting, each pair must match ignoring case.
	 */
	private static boolean isSameList(ArrayList alSrc, ArrayList alDest) {
		if (alSrc == null) {
			if (alDest == null)
				return true;

			return false;
		}

		if (alDest == null)
			return false;

		if (alSrc.size() != alDest.size())
			return false;

		Collections.sort(alSrc, fileComparator);
		Collections.sort(alDest, fileComparator);

		for (int i = 0; i < alSrc.size(); i++) {
			if (!((String) alSrc.get(i)).equalsIgnoreCase((String) alDest.get(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Synchronized on this instance while it adds to backupSets. Only FILE sets with CDP enabled
	 * are merged. A disabled set logs why, telling an unset host (null, empty or ?) apart from a
	 * set bound to another computer.
	 */
	private synchronized void addBackupSets(ProjectInfo pj) throws IOException {
		ArrayList bsList = pj.getProfile().getBackupSets();
		if (bsList == null || bsList.isEmpty()) {
			log("[info] No backup set defined!");
			return;
		}

		for (Iterator it = bsList.iterator(); it.hasNext(); ) {
			BackupSetType bsProfile = (BackupSetType) it.next();
			String sBsetName = new StringBuffer().append(bsProfile.getName()).append(" (")
			                                     .append(bsProfile.getId()).append(")").toString();
			if (!"FILE".equals(bsProfile.getType())) {
				if (debugEnabled2) {
					log(new StringBuffer().append("[info] ").append(sBsetName)
					                      .append(" is not a file type backup set. Type: ")
					                      .append(bsProfile.getType()).toString());
				}
				continue;
			}

			pj.getProfile().isDestinationSupported();

			if (!bsProfile.isCdpEnabled()) {
				AbstractCDPSettings cdpSettings = bsProfile.getCdpSettings();

				String sHost = cdpSettings != null ? cdpSettings.getComputerName() : null;
				if (sHost == null || "".equals(sHost) || "?".equals(sHost)) {
					log(new StringBuffer().append("[info] BackupSet '").append(sBsetName)
					                      .append("' not run on this computer because CDP host variable does not " +
					                                  "set.").toString());
				} else {
					log(new StringBuffer().append("[info] BackupSet '").append(sBsetName)
					                      .append("' not run on this computer because CDP host variable " +
					                                  "is set to '")
					                      .append(sHost).append("' instead of '")
					                      .append(AppConfig.getComputerName()).append("'").toString());
				}
				continue;
			}

			if (debugEnabled2) {
				log(new StringBuffer().append("[info] Load Backup Set: ").append(sBsetName).toString());
			}
			addBackupSet(backupSets, bsProfile);
		}
	}

	// check if the backup set is new or is modified
	private static void addBackupSet(ArrayList bsList, BackupSetType bsProfile) throws IOException {
		// Updates the first entry whose stored id matches, or whose stored id is null, and then
		// returns; only when no entry matches is a new one created with a queue per destination.
		for (Iterator it = bsList.iterator(); it.hasNext(); ) {
			CdpBackupSetEntry cdpEntry = (CdpBackupSetEntry) it.next();
			BackupSetType _bsProfile = cdpEntry.getProfile();
			String bid = _bsProfile.getId();
			// if id is not null and find a different id, then continue checking
			if (bid != null && !bid.equals(bsProfile.getId())) {
				continue;
			}

			// replace the stored profile
			cdpEntry.setProfile(bsProfile);

			// retrieve the destination queues
			HashMap attr = cdpEntry.getAttributes();

			// update the attributes
			ArrayList dests = bsProfile.getDestinationSettings().getDestinations();

			Iterator it2;
			outer:
			for (it2 = dests.iterator(); it2.hasNext(); ) {
				AbstractDestination dest = (AbstractDestination) it2.next();
				for (Iterator it3 = attr.entrySet().iterator(); it3.hasNext(); ) {
					Map.Entry ent = (Map.Entry) it3.next();
					AbstractDestination _dest = (AbstractDestination) ent.getKey();
					// check if backup set attributes already has destination definition
					if (dest.getId().equals(_dest.getId())) {
						// destination found, continue checking the next destination
						continue outer;
					}
				}
				// not defined in the destination, add the new a destination to the backup set CDP definition
				attr.put(dest, new CdpQueue(bsProfile, dest));
			}
			// remove queues whose destination is no longer defined
			dests = bsProfile.getDestinationSettings().getDestinations();
			Iterator it4 = attr.entrySet().iterator();
			outer2:

			while (it4.hasNext()) {
				Map.Entry ent = (Map.Entry) it4.next();
				AbstractDestination dest = (AbstractDestination) ent.getKey();
				for (it2 = dests.iterator(); it2.hasNext(); ) {
					AbstractDestination _dest = (AbstractDestination) it2.next();
					if (_dest.getId().equals(dest.getId())) {
						// found destination, contine checking the next destination
						continue outer2;
					}
				}
				it4.remove();
			}

			// clear the queues if an empty queue was requested
			flushQueue(cdpEntry);
			return;
		}

		// A new entry gets one CdpQueue for each configured destination.
		HashMap destQueueInfo = new HashMap();
		for (Iterator it3 = bsProfile.getDestinationSettings().getDestinations().iterator(); it3.hasNext(); ) {
			AbstractDestination dest = (AbstractDestination) it3.next();
			destQueueInfo.put(dest, new CdpQueue(bsProfile, dest));
		}

		CdpBackupSetEntry cdpEntry = new CdpBackupSetEntry(bsProfile, destQueueInfo);
		bsList.add(cdpEntry);

		flushQueue(cdpEntry);
	}

	/**
	 * Clears, rather than flushes, every queue of the set when a cdp-empty-queue marker file
	 * exists in the set directory; the marker is deleted first, so each request is handled once.
	 */
	private static void flushQueue(CdpBackupSetEntry bsSetting) throws IOException {
		BackupSetType bsProfile = bsSetting.getProfile();
		File bsDir = bsProfile.getDirectory();

		File indexFile = new File(bsDir, "cdp-empty-queue");
		if (!NameDecoder.fileExists(indexFile))
			return;

		NameDecoder.delete(indexFile);

		// clear the queue
		HashMap hmCdpQueues = bsSetting.getAttributes();
		for (Iterator it1 = hmCdpQueues.values().iterator(); it1.hasNext(); ) {
			CdpQueue queue = (CdpQueue) it1.next();
			queue.clear();
		}
	}

	/**
	 * These static package accessors give other classes in this package the instance's stop flag,
	 * its backup sets and the shared helpers.
	 */
	static boolean isInterrupted(RunCDPCmd cdp) {
		return cdp.interrupted;
	}

	/**
	 * One instance shared by every RunCDPCmd.
	 */
	private static final com.ixdaria.ani.util.WinFileList winFileList = new com.ixdaria.ani.util.WinFileList();

	static com.ixdaria.ani.util.WinFileList getWinFileList() {
		return winFileList;
	}

	static RegistryReader getPathHelper() {
		return pathHelper;
	}

	static ArrayList getBackupSets(RunCDPCmd cdp) {
		return cdp.backupSets;
	}

	static ObcRes getMessages() {
		return messages;
	}
}
