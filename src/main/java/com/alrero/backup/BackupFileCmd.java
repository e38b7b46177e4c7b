/*
 * Runs one backup job against a single destination, coordinating with other destinations through a
 * job configuration object that it locks on. The constructor records the job's names, log path and
 * destination and reads the job name as a time. Before a backup, validateDestination checks the
 * license and any local folder, and verifyBackupTime checks the last recorded backup time.
 * loadRemoteDatabase opens the remote index and clears old index folders; it must run before
 * createBackupEngine, because it sets the cache folder and remote file the engine and startBackup
 * use. Session, init, end and retry steps run only when jobState grants them to this destination's
 * id, and logStartBackup/logBackupEnd write job records, free-space statistics and system log
 * messages.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.event.BackupLogEntry;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.DateTimeUtil;
import com.ixdaria.afc.util.Task;
import com.ixdaria.ani.fsutil.FileSystemStat;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.afc.bfs.cloud.BackupException;
import com.ixdaria.obc.core.bset.file.FileBackupEngine;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.LocalDestination;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.alrero.backupcmd.BackupStatisticsEntry;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.JobStatus;
import com.alrero.backupcmd.LicenseManager;
import com.alrero.backupcmd.ScheduleException;
import com.alrero.backupcmd.SqlUploadRequest;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.afc.event.LogEvent;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Most overrides below lock jobState and pass destination.getId() to one of its can-checks, so a
 * step like starting or ending a session runs only when the config grants it to this destination;
 * the lock also makes those calls wait for each other.
 */
class BackupFileCmd extends BuildFlags implements Task
{
	/**
	 * Job-wide state passed in by the caller; it is the lock for the gated steps and holds the
	 * license, retry types, slot and position.
	 */
	protected BackupJobConfig jobState;
	protected File cacheFolder;
	protected AbstractDestination destination;
	/**
	 * Null until loadRemoteDatabase runs; runSpaceFreeUp passes whatever it holds at that time.
	 */
	private CloudFileIndex remoteDatabase = null;

	protected WorkingDirCleaner reportManager;
	/**
	 * Set by runSpaceFreeUp from the project context on each manual run.
	 */
	private SpaceFreeUpManager spaceFreeUpManager;

	// the command's values under the names the application commands read them
	protected final BackupSetEvent backupEvent;
	protected final ProjectInfo profile;
	protected final com.ixdaria.obc.core.ObcRes messages = ProjectInfo.getResources();
	protected final com.ixdaria.obc.core.bset.file.FileBackupSettings backupContext = new com.ixdaria.obc.core.bset.file.FileBackupSettings(false);
	protected final String tempDir;
	/** The job's time: its name "yyyy-MM-dd-HH-mm-ss" read as a time. */
	protected final long backupJob;
	// what the engine is made of: the job, its log, its name and the destination's cache folder
	protected final String engineOptions;
	protected final String engineSettings;
	protected final String engineStats;
	/**
	 * Set to the remote index's cache folder by loadRemoteDatabase; null before that.
	 */
	protected File engineListener;

	/**
	 * The superclass constructor runs first, so the inherited fields such as tempFolder and
	 * projectContext are in place when the destination-relative temp folder is derived from them.
	 */
	public BackupFileCmd(BackupSet bset, String logPath, String jobName, BackupSetEvent backupSetEvent,
				   String profileUrl, BackupJobConfig jobState, AbstractDestination destination)
			throws IOException
	{
		super(bset, logPath, jobName, backupSetEvent, profileUrl);

		this.jobState = jobState;
		this.destination = destination;
		// Must come before tempDir is assigned, so tempDir holds the destination-relative folder
		// rather than the inherited default.
		tempFolder = bset.getRelativeTempFolder(destination, tempFolder);

		reportManager = bset.getProjectInfo().getReportManager();
		backupEvent = backupSetEvent;
		profile = projectContext;
		tempDir = tempFolder;
		Date jobTime = DateTimeUtil.parse(profileUrl, "yyyy-MM-dd-HH-mm-ss");
		// When the job name does not match the pattern and parse returns null, the job time falls
		// back to the current clock.
		backupJob = jobTime != null ? jobTime.getTime() : System.currentTimeMillis();
		// The names do not match the contents: engineOptions holds the job name, engineSettings
		// the log path and engineStats the job name argument.
		engineOptions = profileUrl;
		engineSettings = logPath;
		engineStats = jobName;
	}

	protected void prepare()
	{
		// do nothing...
	}

	/**
	 * Returns false when the license check fails or a local destination folder is missing or not
	 * writable; otherwise the decision is left to checkBackupAllowed with the retry flag.
	 */
	protected boolean validateDestination()
	{
		BackupTypeInfo type = new BackupTypeInfo();
		// The default canRetry returns false, so unless a subclass overrides it the job state is
		// released before any check runs.
		boolean retry = canRetry(type);
		if (!retry)
		{
			synchronized(jobState)
			{
				jobState.release();
			}
		}

		// Ensure license is present
		if (!ensureLicense())
		{
			return false;
		}

		// a local destination must be an existing, writable folder
		if (destination instanceof LocalDestination)
		{
			String topDir = destination.getTopDir();
			File topDirFile = new File(topDir);
			if (!backupSet.isDirExist(topDirFile) || !backupSet.checkWritable(topDirFile))
			{
				eventManager.fireLogErrorEvent(ListItem.getMessage("DEST_TOP_DIR_ACCESS_DENIED", topDir, destination.getName()));
				return false;
			}
		}
		return checkBackupAllowed(retry, type);
	}

	/**
	 * Fetches the license once and stores it in jobState, so later calls from any destination skip
	 * the lookup. A missing license is not an error: it returns true and leaves the license null,
	 * so the next call tries again. An invalid license or schedule error is logged and fails
	 * validation.
	 */
	private boolean ensureLicense()
	{
		synchronized (jobState)
		{
			if (jobState.getLicense() == null)
			{
				try
				{
					LicenseManager lManager = projectContext.getLicenseManager();
					com.alrero.backupcmd.License lInfo = lManager.getLicense(false);
					jobState.setLicense(lInfo);
				}
				catch (LicenseNotFoundException e)
				{
					// do nothing
				}
				catch (com.alrero.backupcmd.LicenseException | ScheduleException e)
				{
					eventManager.fireLogErrorEvent(ListItem.getMessage("LICENSE_IS_INVALID_WITH_REASON_MSG", e.getMessage()));
					return false;
				}
				return true;
			}
			return true;
		}
	}

	/**
	 * Lombok lets the checked Exception at the end escape without a throws clause.
	 */
	@SneakyThrows
	protected void verifyBackupTime()
	{
		boolean lastBackupTimeInvalid = false;

		if (reportManager != null)
		{
			long statisticsTime = reportManager.getStatisticsTime("BACKUP_STATISTICS", backupSet.getID());
			String latestBackupTimeStr;
			// A statistics time of -1 means no numeric time was stored, so the stored string is
			// used instead.
			if (statisticsTime != -1)
			{
				latestBackupTimeStr = DateTimeUtil.format(statisticsTime, backupSet.getTimeZone());
			}
			else
			{
				latestBackupTimeStr = reportManager.getStatistics("BACKUP_STATISTICS", backupSet.getID());
			}
			if (latestBackupTimeStr != null && !"".equals(latestBackupTimeStr))
			{
				// The comparison is textual: a recorded time that sorts after this job's name
				// marks the clock as set back. It matches time order only when both strings use
				// the same fixed-width layout as the job name.
				if (latestBackupTimeStr.compareTo(backupSet.getBackupJobName()) > 0)
				{
					lastBackupTimeInvalid = true;
				}
			}
		}

		// The superclass check and the start log run before the exception, so a job rejected for
		// its time is still logged as started.
		super.verifyBackupTime();
		logStartBackup();

		if (lastBackupTimeInvalid)
		{
			throw new Exception(ListItem.getMessage("INVALID_TIME_MSG"));
		}
	}

	protected void afterBackup()
	{
		super.afterBackup();
		logBackupEnd();
	}

	/**
	 * The superclass cleanup runs only when jobState allows it, but local folder cleanup runs
	 * every time. For a pooled destination each local member is cleaned and other members are
	 * skipped.
	 */
	@Override
	public void cleanupDestinations()
	{
		synchronized(jobState)
		{
			if (jobState.shouldCleanup())
			{
				super.cleanupDestinations();
			}
			if (destination instanceof PooledDestination)
			{
				PooledDestination pooled = (PooledDestination)destination;
				for (AbstractDestination d : pooled.getDestinations())
				{
					if (d instanceof LocalDestination)
					{
						cleanupLocalDestination(backupSet, d.getTopDir());
					}
				}
			}
			else if (destination instanceof LocalDestination)
			{
				cleanupLocalDestination(backupSet, destination.getTopDir());
			}
		}
	}

	@Override
	protected void startSession()
	{
		synchronized(jobState)
		{
			if (jobState.canStart(destination.getId()))
			{
				super.startSession();
			}
		}
	}

	@Override
	protected void endSession()
	{
		synchronized(jobState)
		{
			if (jobState.canEnd(destination.getId()))
			{
				super.endSession();
			}
		}
	}

	/**
	 * Copies the job's slot and position into this object, so restoreState can write them back
	 * later.
	 */
	final protected void saveState()
	{
		savedSlot = jobState.getSlotState();
		savedPosition = jobState.getPosition();
	}

	/**
	 * super.initialize runs first, then the saved slot and position are written back over anything
	 * it set. If saveState has not run on this object, the inherited fields' earlier values are
	 * written instead.
	 */
	final protected void restoreState()
	{
		super.initialize();
		jobState.setSlotState(savedSlot);
		jobState.setPosition(savedPosition);
	}

	protected void finishSession()
	{
		super.uninitialize();
	}

	/**
	 * The destination granted init restores state and prepares the CDP marker. Every other
	 * destination saves the current slot and position and only initializes the state manager.
	 */
	@Override
	protected void initialize()
	{
		synchronized(jobState)
		{
			if (jobState.canInit(destination.getId()))
			{
				restoreState();
				if ("FILE".equals(backupSet.getType()))
				{
					if (backupSet.isRunCdpOnThisComputer())
					{
						// Only a non-CDP backup of a file set that runs CDP on this computer
						// touches the marker. Deleting first is needed because createNewFile does
						// nothing when the file already exists, so the file is always freshly
						// created.
						if (!"CDP".equals(backupType))
						{
							// recreate the empty-queue marker file in the IPC folder
							try
							{
								File ipcDir =  backupSet.getIpcDir();
								File ipcFile = new File(ipcDir, "cdp-empty-queue");
								ipcFile.delete();
								ipcFile.createNewFile();
							}
							catch (IOException e)
							{
								// A failure is logged and initialization goes on.
								eventManager.fireLogErrorEvent(ListItem.getMessage("FAILED_CREATE_EMPTY_CDP_QUENE_FILE", e.getMessage()));
							}
						}
					}
				}
			}
			else
			{
				saveState();
				if (stateManager != null)
				{
					stateManager.CoInitializeEx(0);
				}
			}
		}
	}

	/**
	 * The granted destination finishes the session through the superclass. The others only undo
	 * the state-manager initialization that initialize gave them.
	 */
	protected void uninitialize()
	{
		synchronized (jobState)
		{
			if (jobState.canUninit(destination.getId()))
			{
				finishSession();
			}
			else
			{
				if (stateManager != null)
				{
					stateManager.CoUninitialize();
				}
			}
		}
	}

	/**
	 * Opens the remote index for this job, then for each cloud manager deletes the job's folder
	 * and the "Current" folder under its index path. It moves to the next index until
	 * getCloudManager throws IndexOutOfBoundsException, which ends the loop. It also sets
	 * cacheFolder, engineListener and the inherited remoteFile that createBackupEngine and
	 * startBackup depend on.
	 */
	final protected void loadRemoteDatabase(String jobIndexMethod)
	{
		remoteDatabase = projectContext.getRemoteBDB(backupSet, profileUrl, jobIndexMethod, eventManager, destination, new CloudSettings(), tempFolder);
		CloudDestinationSet set = remoteDatabase.getDestinationSet();
		int i = 0;
		try
		{
			while (true)
			{
				CloudManager manager = set.getCloudManager(i);
				String primary = remoteDatabase.getBdbPath(manager);
				String jobFolder = manager.joinPath(primary, profileUrl);
				try
				{
					// If this delete fails, the "Current" delete for the same manager is skipped
					// too, and the loop moves on.
					manager.delete(jobFolder);
					String currentFolder = manager.joinPath(primary, "Current");
					manager.delete(currentFolder);
				}
				catch (Exception e)
				{
					// don't care if the old bdb cannot be deleted
				}
				i++;
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			// no more destinations
		}
		cacheFolder = remoteDatabase.getCacheFolder();
		engineListener = cacheFolder;
		remoteFile = remoteDatabase;
	}

	/**
	 * Uses cacheFolder, so it must follow loadRemoteDatabase or the engine gets a null cache
	 * folder.
	 */
	protected void createBackupEngine()
	{
		backupEngine = new FileBackupEngine(eventManager,backupSet, profileUrl, logPath, projectContext, jobName, cacheFolder, tempFolder);
	}

	/** The file handler of an application command, which keeps or drops each collected file. */
	protected com.ixdaria.obc.core.bset.file.FileBackup fileHandler;

	/**
	 * Hook with no default behaviour; startBackup calls it with false before the task is created.
	 */
	protected void initHandler(boolean isMultiThread)
	{
	}

	/** The task of an application command that collects the local files it backs up; none: the set's sources. */
	protected BackupFileCollector createTask()
	{
		return null;
	}

	/**
	 * Default empty list, which the task's collect call fills in place.
	 */
	protected ArrayList createFileList(BackupSet bset)
	{
		return new ArrayList();
	}

	/** Settles the backup type of the job before its backup; an application command may change it. */
	protected void forceFullBackup()
	{
	}

	/** An application command backs up the files its task collects and its handler keeps. */
	protected void startBackup(String type)
	{
		// The order matters: the type is settled first, then the handler is set up, so the task
		// and the file filter see both.
		forceFullBackup();
		initHandler(false);
		BackupFileCollector task = createTask();
		// With no task, or once cancelled, the superclass backup runs instead and the type
		// argument is used only there. The engine calls below use the inherited backupType.
		if (task == null || isCancelled())
		{
			super.startBackup(type);
			return;
		}
		ArrayList<String> files = createFileList(backupSet);
		task.collect(files);
		ArrayList<String> sources = new ArrayList<String>();
		for (String f : files)
		{
			// && binds tighter than ||, so a file is kept when there is no handler, or when the
			// handler neither skips nor excludes it.
			if (fileHandler == null || !fileHandler.isSkipped(f) && !fileHandler.isExcluded(f))
			{
				backupEngine.onBackupFile(f, backupType);
				sources.add(f);
			}
		}
		java.util.HashMap entries = task.getBackupFiles();
		// Without collected entries the engine runs on the plain list of kept paths.
		if (entries == null)
		{
			backupEngine.run(remoteFile, backupType, sources);
			return;
		}
		// the entries the application hands over (by parent path), of the files kept above
		SqlUploadRequest request = new SqlUploadRequest(messages, (BackupSetType) backupSet, eventManager, destination, true, tempFolder);
		java.util.HashMap kept = new java.util.HashMap();
		java.util.HashSet<String> keptPaths = new java.util.HashSet<String>(sources);
		// Directories are always kept, and files only if their full path survived the filter
		// above. For example, a parent entry holding dir /a/b and files /a/c and /a/d, with only
		// /a/c kept, becomes [/a/b, /a/c]. A parent whose files were all dropped stays in the map
		// with a shorter or empty list.
		for (Object e : entries.entrySet())
		{
			ArrayList list = new ArrayList();
			for (Object o : (ArrayList) ((java.util.Map.Entry) e).getValue())
			{
				BackupFileLocal bfl = (BackupFileLocal) o;
				if (bfl.isDir() || keptPaths.contains(bfl.getFullPath()))
					list.add(bfl);
			}
			kept.put(((java.util.Map.Entry) e).getKey(), list);
		}
		request.setFileMap(kept);
		backupEngine.run(remoteFile, backupType, request);
	}

	protected void onComplete()
	{
		// do nothing..
	}

	/**
	 * Runs the job again with the job's current backup type, or with an empty type when none is
	 * recorded.
	 */
	public void resumeBackup()
	{
		BackupTypeInfo info = jobState.getCurrentTypeInfo();
		if (info != null)
		{
			startBackup(info.getBackupType());
		}
		else
		{
			startBackup("");
		}
	}

	/**
	 * Default false; validateDestination releases the job state whenever this returns false.
	 */
	protected boolean canRetry(BackupTypeInfo typeInfo)
	{
		return false;
	}

	final protected boolean isSkipped(String path)
	{
		return false;
	}

	/**
	 * Runs under the jobState lock, including any startBackup it calls, so other destinations'
	 * gated steps wait until the backup returns. A destination that is not due for a retry reruns
	 * the current type if one exists, otherwise it copies the primary and secondary states from
	 * the job. doFinish is just the opposite of doRetry.
	 */
	protected void handleRetry()
	{
		synchronized(jobState)
		{
			if (jobState.canRetry(destination.getId()) == false)
			{
				// THIS DESTINATION DOES NOT REQUIRE HANDLING
				BackupTypeInfo info = jobState.getCurrentTypeInfo();
				if (info != null)
				{
					startBackup(info.getBackupType());
				}
				else
				{
					primaryState = jobState.getPrimaryState();
					secondaryState = jobState.getSecondaryState();
				}
			}
			else
			{
				boolean doRetry = false;
				boolean doFinish = false;
				BackupTypeInfo type = new BackupTypeInfo();
				if (tryBackup(type))
				{
					doRetry = true;
				}
				else
				{
					doFinish = true;
				}
				if (doRetry)
				{
					// The type is stored only after startBackup returns.
					startBackup(type.getBackupType());
					jobState.setBackupTypeInfo(type);
				}
				else if (doFinish)
				{
					// The primary and then the secondary state are passed to setBackupTypeInfo
					// before the retry is cleared.
					jobState.setBackupTypeInfo(primaryState);
					jobState.setBackupTypeInfo(secondaryState);
					jobState.clearRetry();
				}
			}
		}
	}

	/**
	 * Clears the current type only for the destination granted this step, and only when no current
	 * type info is recorded.
	 */
	protected void finishRetry()
	{
		synchronized(jobState)
		{
			if (jobState.canFinishRetry(destination.getId()))
			{
				BackupTypeInfo info = jobState.getCurrentTypeInfo();
				if (info == null)
				{
					jobState.clearCurrentType();
				}
			}
		}
	}

	protected boolean tryBackup(BackupTypeInfo nextState)
	{
		boolean primary = matchesState(primaryState, nextState);
		// A null secondary state counts as no match, so only the primary state decides.
		boolean secondary = secondaryState == null ? false : matchesState(secondaryState, nextState);

		return primary || secondary;
	}

	protected void onAbort()
	{
		// do nothing...
	}

	/**
	 * Scans the set's job folder and returns the name, without ".log", that sorts last. It returns
	 * null for an empty folder, and any failure, including a missing folder, becomes a
	 * BackupException.
	 */
	protected final String getLatestRemoteJob(ProjectInfo pi, BackupSet bSet) throws BackupException
	{
		String latestJob = null;
		try
		{
			File root = JobState.getFolder(bSet.getID(), pi);

			FolderIterator i = FolderIterator.create(root.getPath());
			while (i.hasNext())
			{
				String filename = (String) i.next();
				filename = com.ixdaria.afc.util.StringUtil.removeSuffix(filename, ".log");
				if (latestJob == null || latestJob.compareTo(filename) <= 0)
				{
					latestJob = filename;
				}
			}
		}
		catch (Exception e)
		{
			String errMsg = ListItem.getMessage("FAILED_GET_LATEST_REMOTE_JOB");
			throw new BackupException(errMsg, e);
		}
		return latestJob;
	}

	final protected JobState getJobState()
	{
		return jobState.getJobState();
	}

	/**
	 * The inner lock on jobState is already held by this thread, and Java monitors are reentrant,
	 * so it does not block.
	 */
	protected void endBackup()
	{
		synchronized(jobState)
		{
			if (jobState.canEndBackup(destination.getId()))
			{
				super.endBackup();
				synchronized(jobState)
				{
					jobState.finishRetryState();
				}
			}
		}
	}

	/**
	 * The completed event fires in the finally block, for every destination and even if the
	 * superclass step throws.
	 */
	protected void finishBackupEvent()
	{
		try
		{
			synchronized(jobState)
			{
				if (jobState.canFinishBackupEvent(destination.getId()))
				{
					super.finishBackupEvent();
				}
			}
		}
		finally
		{
			// finish the CompletedEvent
			eventManager.fireCompletedEvent(resultHolder);
		}
	}

	/**
	 * Picks a message by how the job started. A scheduled non-CDP job and any CDP task log to
	 * "Services", and a manual job logs to "Backup" with its job name and mode. The four database
	 * set types add the backup type. It then opens the job record and, for a local destination,
	 * records total and free space. Exceptions are printed and swallowed, so a logging failure
	 * does not stop the backup.
	 */
	synchronized private void logStartBackup()
	{
		try
		{
			String msg;
			String groupID;
			boolean isDB = "Lotus Domino".equals(backupSet.getType()) || "Microsoft Exchange Server".equals(backupSet.getType())
						 || "Microsoft SQL Server".equals(backupSet.getType()) || "Oracle Database Server".equals(backupSet.getType());
			if (scheduled && !(this instanceof CdpBackupTask))
			{
				if (isDB)
				{
					msg = ListItem.getMessage("BACKUP_START_SCHEDULE_DB_DEST", backupSet.getName(), backupSet.getID(), destination.getName(), destination.getId(), backupType);
				}
				else
				{
					msg = ListItem.getMessage("BACKUP_START_SCHEDULE_FILE_DEST", backupSet.getName(), backupSet.getID(), destination.getName(), destination.getId());
				}
				groupID = "Services";
			}
			else if (this instanceof CdpBackupTask)
			{
				if (isDB)
				{
					msg = ListItem.getMessage("BACKUP_START_CDP_DB_DEST", backupSet.getName(), backupSet.getID(), destination.getName(), destination.getId(), backupType);
				}
				else
				{
					msg = ListItem.getMessage("BACKUP_START_CDP_FILE_DEST", backupSet.getName(), backupSet.getID(), destination.getName(), destination.getId());
				}
				groupID = "Services";
			}
			else
			{
				if (isDB)
				{
					msg = ListItem.getMessage("BACKUP_START_MANUAL_DB_DEST", backupSet.getName(), backupSet.getID(), destination.getName(), destination.getId(), jobName, BackupModeNames.getModeName(jobState.isManual()), backupType);
				}
				else
				{
					msg = ListItem.getMessage("BACKUP_START_MANUAL_FILE_DEST", backupSet.getName(), backupSet.getID(), destination.getName(), destination.getId(), jobName, BackupModeNames.getModeName(jobState.isManual()));
				}
				groupID = "Backup";
			}

			projectContext.getSystemLogger().info("BackupFileCmd.logStartBackupMsg", groupID, msg);

			String backupSetID = backupSet.getID();
			String backupSetName = backupSet.getName();
			String backupSetType = backupSet.getType();
			String destinationId = destination.getId();
			String destinationName = destination.getName();
			String destinationType = destination.getServiceName();
			BackupStatisticsEntry jobRecord = reportManager.createJobRecord(backupSetID, backupSetName, backupSetType, profileUrl, destinationId, destinationName, destinationType);
			if (CloudType.Local.name().equals(destinationType))
			{
				String timeStamp = LogDateFormat.format(new Date(jobRecord.getStartTime()));
				String path = destination.getTopDir();
				FileSystemStat fs = FileSystemStat.getInstance();
				long total = fs.getTotalSpace(path);
				// Free space is total minus used; for example 500 GB total with 200 GB used is
				// stored as 300 GB free.
				long free = total - fs.getUsedSpace(path);
				reportManager.saveStatistics(timeStamp, destinationId, total, free);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Closes the job record with the end time and result, and records space for a local
	 * destination as at the start. The finally block logs success as info, ERROR with errorDetail
	 * as error, and any other result as a warning. Only IOException is caught, so any other
	 * exception from the record step still propagates after the finally log.
	 */
	synchronized protected void logBackupEnd()
	{
		try
		{
			String backupSetID = backupSet.getID();
			String backupSetName = backupSet.getName();
			String backupSetType = backupSet.getType();
			String destinationId = destination.getId();
			String destinationName = destination.getName();
			String destinationType = destination.getServiceName();
			Date end = new Date();
			JobStatus result;

			// The result is read under resultHolder's lock because another thread may set it.
			synchronized(resultHolder)
			{
				result = resultHolder.result;
			}

			reportManager.finishJobRecord(backupSetID, backupSetName, backupSetType, profileUrl, end.getTime(), result, destinationId, destinationName, destinationType);
			if (CloudType.Local.name().equals(destinationType))
			{
				String timeStamp = LogDateFormat.format(end);
				String path = destination.getTopDir();
				FileSystemStat fs = FileSystemStat.getInstance();
				long total = fs.getTotalSpace(path);
				long free = total - fs.getUsedSpace(path);
				reportManager.saveStatistics(timeStamp, destinationId, total, free);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			String log;
			String groupID;

			final JobStatus result;
			// The result is read again because the finally block may run after an exception thrown
			// before the first read.
			synchronized(resultHolder)
			{
				result = resultHolder.result;
			}

			if (JobStatus.SUCCESS == result)
			{
				if (scheduled && !(this instanceof CdpBackupTask))
				{
					log = ListItem.getMessage("BACKUP_END_SCHEDULE_DEST_SUCCESSFUL", backupSet.getName(), backupSet.getID(), destination.getName(), destination.getId());
					groupID = "Services";
				}
				else if (this instanceof CdpBackupTask)
				{
					log = ListItem.getMessage("BACKUP_END_CDP_DEST_SUCCESSFUL", backupSet.getName(), backupSet.getID(), destination.getName(), destination.getId());
					groupID = "Services";
				}
				else
				{
					log = ListItem.getMessage("BACKUP_END_MANUAL_DEST_SUCCESSFUL", backupSet.getName(), backupSet.getID(), destination.getName(), destination.getId(), jobName, BackupModeNames.getModeName(jobState.isManual()));
					groupID = "Backup";
				}
				projectContext.getSystemLogger().info("BackupFileCmd.logEndBackupMsg", groupID, log);
			}
			else if (JobStatus.ERROR == result)
			{
				if (scheduled && !(this instanceof CdpBackupTask))
				{
					log = ListItem.getMessage("BACKUP_END_SCHEDULE_DEST_WITH_ERROR", backupSet.getName(), backupSet.getID(), destination.getName(), destination.getId(), errorDetail);
					groupID = "Services";
				}
				else if (this instanceof CdpBackupTask)
				{
					log = ListItem.getMessage("BACKUP_END_CDP_DEST_WITH_ERROR", backupSet.getName(), backupSet.getID(), destination.getName(), destination.getId(), errorDetail);
					groupID = "Services";
				}
				else
				{
					log = ListItem.getMessage("BACKUP_END_MANUAL_DEST_WITH_ERROR", backupSet.getName(), backupSet.getID(), destination.getName(), destination.getId(), jobName, BackupModeNames.getModeName(jobState.isManual()), errorDetail);
					groupID = "Backup";
				}
				projectContext.getSystemLogger().error("BackupFileCmd.logEndBackupMsg", groupID, log);
			}
			else
			{
				if (scheduled && !(this instanceof CdpBackupTask))
				{
					log = ListItem.getMessage("BACKUP_END_SCHEDULE_DEST_WITH_WARNING", backupSet.getName(), backupSet.getID(), destination.getName(), destination.getId());
					groupID = "Services";
				}
				else if (this instanceof CdpBackupTask)
				{
					log = ListItem.getMessage("BACKUP_END_CDP_DEST_WITH_WARNING", backupSet.getName(), backupSet.getID(), destination.getName(), destination.getId());
					groupID = "Services";
				}
				else
				{
					log = ListItem.getMessage("BACKUP_END_MANUAL_DEST_WITH_WARNING", backupSet.getName(), backupSet.getID(), destination.getName(), destination.getId(), jobName, BackupModeNames.getModeName(jobState.isManual()));
					groupID = "Backup";
				}
				projectContext.getSystemLogger().warn("BackupFileCmd.logEndBackupMsg", groupID, log);
			}
		}
	}

	protected final WorkingDirCleaner getReportManager2()
	{
		return reportManager;
	}

	/**
	 * Applies the retention policy only to manual jobs and returns quietly when there is no
	 * project context. When an event manager exists it logs start and end entries with code -1
	 * around the run. Progress is reported through spaceFreeUpListener.
	 */
	protected final void runSpaceFreeUp()
	{
		if (projectContext == null || !jobState.isManual())
		{
			// don't run this for auto or scheduled backup
			return;
		}

		if (eventManager != null)
		{
			String msg = ListItem.getMessage("BS_START_RETENTION_POLICY");
			BackupLogEntry logEvent = new BackupLogEntry();
			logEvent.message = msg;
			logEvent.detail = "";
			logEvent.code = -1;
			eventManager.fireLogBackupEvent(logEvent);
		}
		spaceFreeUpManager = projectContext.getSpaceFreeUpManager();
		boolean enableDM = backupSet.isEnableDeltaMerge();
		SpaceFreeUpSettings settings = new SpaceFreeUpSettings(projectContext.getSettingHome());
		ProxySettings proxySettings = projectContext.getProfile().getProxySettings();
		spaceFreeUpManager.runSpaceFreeUpNoLock(backupSet, destination, enableDM, settings, spaceFreeUpListener, proxySettings, true,
									  remoteDatabase);
		if (eventManager != null)
		{
			String msg = ListItem.getMessage("BS_END_RETENTION_POLICY");
			BackupLogEntry logEvent = new BackupLogEntry();
			logEvent.message = msg;
			logEvent.detail = "";
			logEvent.code = -1;
			eventManager.fireLogBackupEvent(logEvent);
		}
	}

	/**
	 * Forwards space free-up events to the event manager at their level and drops them when there
	 * is none.
	 */
	private JobListener spaceFreeUpListener = new JobListenerAdapter()
	{
		public final void onErrorEvent(com.ixdaria.afc.event.JobEvent e)
		{
			if (eventManager != null)
			{
				eventManager.fireLogErrorEvent(e.toString());
			}
		}

		public final void onWarnEvent(com.ixdaria.afc.event.JobEvent e)
		{
			if (eventManager != null)
			{
				eventManager.fireLogWarnEvent(e.toString());
			}
		}

		public final void onInfoEvent(com.ixdaria.afc.event.JobEvent e)
		{
			if (eventManager != null)
			{
				eventManager.fireLogInfoEvent(e.toString());
			}
		}

		public final void onLogEvent(com.ixdaria.afc.event.JobEvent e)
		{
			if (eventManager == null)
			{
				return;
			}
			// onLogEvent expects a LogEvent. Levels other than "WARN" and "ERROR", including null,
			// are logged as info.
			LogEvent le = (LogEvent)e;
			if ("WARN".equals(le.getLevel()))
			{
				eventManager.fireLogWarnEvent(e.toString());
			}
			else if ("ERROR".equals(le.getLevel()))
			{
				eventManager.fireLogErrorEvent(e.toString());
			}
			else
			{
				eventManager.fireLogInfoEvent(e.toString());
			}
		}
	};

	/**
	 * Passes data to the event manager's all-destinations info event; the warn and error forms
	 * below do the same at their levels.
	 */
	final protected void logAllDestinationInfo(Object data)
	{
		eventManager.fireLogAllDestinationInfoEvent(data);
	}

	final protected void logAllDestinationWarn(Object data)
	{
		eventManager.fireLogAllDestinationWarnEvent(data);
	}

	final protected void logAllDestinationError(Object data)
	{
		eventManager.fireLogAllDestinationErrorEvent(data);
	}

	/**
	 * Destination state in jobState is cleared even if the superclass cleanup throws.
	 */
	public void cleanup()
	{
		try
		{
			super.cleanup();
		}
		finally
		{
			clearDestinationState();
		}
	}

	/**
	 * Resets this destination's running, pending, destination and flag entries in jobState, keyed
	 * by its id, under the shared lock.
	 */
	protected void clearDestinationState()
	{
		synchronized (jobState)
		{
			String id = destination.getId();

			jobState.clearRunning(id);
			jobState.clearPending(id);
			jobState.resetDestination(id);
			jobState.clearFlags(id);
		}
	}

	final protected void resolveShortcuts()
	{
		// Runs only when the feature flag is on and the set is a file backup set.
		if (Features.shortcutsEnabled && "FILE".equals(backupSet.getType()))
		{
			try
			{
				// add the resolved shortcut paths to the selected sources
				ArrayList aliases = backupSet.getBackupSrcShortCutPath();
				// Appends the resolved shortcut paths to the selected source list. A failure is
				// logged as an error and the backup goes on with the sources it already has.
				backupSet.getSelectedSourceList().addAll(aliases);
			}
			catch(Exception e)
			{
				String msg = ListItem.getMessage("FAILED_TO_RESOLVE_BACKUP_SOURCE_SHORTCUT_PATH", e.getMessage());
				eventManager.fireLogErrorEvent(msg);
			}
		}
	}
}
