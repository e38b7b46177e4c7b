/*
 * Runs one backup job for a backup set from start to finish; subclasses supply initJob and
 * override the hooks for their set types. executeBackup drives it: it registers the event
 * listener, opens the job logger and start pipe, and starts the monitor. It then rejects
 * historical jobs and checks that the job may start, fetches the remote listing, builds the
 * request generator and change-file writer, and may take a shadow copy. Last it resolves and
 * uploads the sources, then runs post-commands, cleans temporary files, reports and logs the
 * result. The fields remoteFileListing, requestGenerator, fileBackup and shadowCopy are filled by
 * earlier steps and used and released by later ones, so the steps must run in this order, and most
 * steps fire events on backupEvent instead of throwing.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.cloud.CloudStorageException;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.CallbackRegistry;
import com.ixdaria.afc.util.DriveUtil;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LockObject;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.AbstractBackupRequestTask;
import com.ixdaria.obc.core.bset.file.BackupFileException;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.BackupSetFile;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.ShadowExpt;
import com.ixdaria.obc.core.bset.file.UnexpectedExpt;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.Filter;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is the backup set execution class. All backup set types extend this class.
 */
public abstract class AbstractBackupSetCmd extends CommandJobBase
{
	/**
	 * Read once when the class loads; debugEnabled below is derived from it.
	 */
	protected static final String debugProperty = System.getProperty("com.ixdaria.obc.backup.debug");

	/**
	 * True only when the property equals "true" ignoring case; an unset property gives false.
	 */
	private static boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);

	/**
	 * True when running as a service or when the scheduler property is "true". It gates
	 * prepareBackup, the impersonation check in validateStart and the acknowledgement sent for
	 * historical jobs.
	 */
	public static final boolean useImpersonation = AppConfig.isRunAsService() || "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.scheduler"));

	/**
	 * Set true after the post-command cleanup and when impersonation fails in validateStart.
	 */
	private volatile boolean backupStopped = false;

	protected LockObject stateLock = new LockObject();

	/**
	 * Handed to the RequestGenerator in createRequestGenerator.
	 */
	protected FileQueue fileQueue = new DefaultFileQueue(2);

	/**
	 * Stays null until createRequestGenerator runs inside fetchRemoteFileList; releaseResources
	 * closes it only when it is non-null.
	 */
	protected RequestGenerator requestGenerator = null;

	protected BackupSetType backupSet;

	private JobState jobState;

	protected String jobName;

	protected JobLogger jobLogger;

	/**
	 * Built by createBackupWriter; runUpload returns without uploading while it is null, so a
	 * failure before it is built skips the upload.
	 */
	protected BackupSetChangeFile fileBackup;

	/**
	 * Assigned in startShadowCopy whether or not a snapshot is taken, and read by
	 * uploadBackupFiles to map source paths.
	 */
	protected ShadowCopy shadowCopy = null;

	/**
	 * Fixed in the constructor from AppConfig.SHADOW_COPY_SUPPORTED and isBackupSetEnabled; it
	 * decides whether snapshotTask is created, started and shut down.
	 */
	private boolean useShadowCopy = false;

	protected String backupType;

	protected String sourceName;

	/**
	 * Log directory of this job (log dir plus jobName); cleanTempFiles deletes it, and
	 * stopWithMessage deletes it when it holds an error or warning subdirectory.
	 */
	private File backupSetDir;

	/**
	 * Set by beginRemoteListing and reset to null when the listing fails, so createBackupWriter
	 * can receive null.
	 */
	protected RemoteBDB remoteFileListing = null;

	private BackupSetFile fileSelection = null;

	protected Thread workerThread;

	private CallbackRegistry callbackRegistry = new CallbackRegistry();

	/**
	 * Set only for a historical job; it stops executeBackup from sending the backup report.
	 */
	private boolean jobInterrupted = false;

	protected StatusUpdater statusUpdater = null;

	protected SecondaryStatusUpdater secondaryUpdater = null;

	protected ShadowCopyIpcThread snapshotTask = null;

	private JobMonitor jobMonitor = null;

	/**
	 * Whether a full upload is required. Cleared while checking the sources unless full upload
	 * is forced or the backup set is a full backup.
	 */
	private boolean requireFullUpload = true;

	/**
	 * Milliseconds from backupDate when it parses, otherwise the time of construction.
	 */
	protected long startTime;

	/**
	 * Canonical path of the set's temp dir plus the set id; the canonical form is fixed here so
	 * later comparisons and deletions use one spelling.
	 */
	protected String workingDir;

	/**
	 * Guards against adding the listener twice or removing it when it was never added.
	 */
	private boolean listenerAdded = false;

	protected String extraInfo = "";

	private EventListener eventListener = null;

	/** The backup set event under the name the log adapters use. */
	protected BackupSetEvent events;

	/** The job's parts under the names the application backup commands use (the same objects). */
	protected ProjectInfo projectInfo;
	protected BackupSetType currentBackupSet;
	protected BackupSetEvent backupSetEvent;
	protected static ObcRes obcRes = messages;
	protected BackupSetType backupSetType;
	protected ProjectInfo jobRequest;

	/**
	 * Loads the set's sources and wires the aliases before initJob runs. Because backupType,
	 * jobState, useShadowCopy, jobName, backupSetDir, startTime and workingDir are assigned only
	 * after initJob, an initJob implementation still sees their default values. Throws IOException
	 * carrying the BS_BSET_DEST_INVALID message when the working directory has no canonical path.
	 */
	protected AbstractBackupSetCmd(BackupSetType backupSet,
																 String backupDate,
																 String sourceName,
																 BackupSetEvent backupEvent,
																 String backupType) throws IOException
	{
		super(backupSet.getContext(), backupEvent);

		eventListener = new BackupSetEventListener(this);
		events = backupEvent;
		projectInfo = core;
		jobRequest = core;
		backupSetEvent = backupEvent;

		this.sourceName = sourceName;
		this.backupSet = backupSet.loadSources();
		this.currentBackupSet = this.backupSet;
		this.backupSetType = this.backupSet;
		// Runs before the remaining fields are set; see the constructor note.
		initJob();
		this.backupType = backupType;
		jobState = new JobState();
		// isBackupSetEnabled is called from the constructor, so an override runs before its own
		// class's field initializers.
		boolean shadowCopyEnabled = AppConfig.SHADOW_COPY_SUPPORTED && isBackupSetEnabled(backupSet);
		core.getProfile();
		UserProfile.checkShadowCopy();
		useShadowCopy = shadowCopyEnabled;
		// An empty backupDate falls back to the current time for the job name. backupSetDir below
		// uses the same job name.
		jobName = "".equals(backupDate) ? backupSet.getCurrentTime() : backupDate;
		jobMonitor = new JobMonitor(core);
		backupSetDir = new File(backupSet.getLogDir(), jobName);
		RetryingRequestSender.resetRetryCounter();

		// When parseDate returns null, startTime falls back to the current time below.
		Date startDate = LogHelper.parseDate(backupDate, "yyyy-MM-dd-HH-mm-ss");
		startTime = startDate == null ? System.currentTimeMillis() : startDate.getTime();

		File tempDir = new File(backupSet.getTempDir(), backupSet.getId());
		try
		{
			workingDir = tempDir.getCanonicalPath();
		}
		catch (IOException ex)
		{
			String emsg = messages.getMessage("BS_BSET_DEST_INVALID", tempDir.getAbsolutePath());
			// Keeps the original exception as the cause while giving the caller the localized
			// message.
			throw new IOException(emsg, ex);
		}
	}

	/**
	 * Subclass setup hook called from the constructor, before most fields are assigned.
	 */
	protected abstract void initJob();

	/** Connects the set's network sources (UNC paths) before the job reads them. */
	protected void prepareSources(BackupSetType backupSet)
	{
		connectNetworkPaths(backupSet);
	}

	/** The job was asked to stop (the name the application backup tasks use for isRunning). */
	protected final boolean isInterrupted()
	{
		return isRunning();
	}

	/**
	 * Gives the same result as isInterrupted; both return isRunning().
	 */
	protected final boolean isStopped()
	{
		return isRunning();
	}

	/** Another job holds the status of the worker (isUpdaterEnabled). */
	protected static boolean checkWorkerEnabled(IpcThread worker, ArrayUtil au)
	{
		return isUpdaterEnabled(worker, au);
	}

	/** The job is older than the latest backup of the set: a job from the past. */
	protected static boolean isHistoricalBackup(ProjectInfo core, BackupSetType backupSet, String jobName)
	{
		try
		{
			String last = core.getStatistics().getLastBackupJobId(BackupStatistics.KIND, backupSet.getId());
			return last.length() > 0 && jobName.compareTo(last) < 0;
		}
		catch (IOException e)
		{
			// unreadable statistics: the job is taken as current
			return false;
		}
	}

	/**
	 * Whether another job of the set holds the updater's status (it runs): its status then goes into
	 * au as the message the job stops with.
	 */
	protected static boolean isUpdaterEnabled(IpcThread updater, ArrayUtil au)
	{
		if (updater == null || !updater.isRunning2()) return false;
		String status = null;
		try
		{
			status = updater.getIpcContent();
		}
		catch (IOException e)
		{
		}
		au.setName(status == null || status.trim().length() == 0 ? "BACKUP_JOB_RUNNING_STATUS" : status.trim());
		return true;
	}

	/**
	 * statusUpdater is always built with the running-status text from getRunningStatus.
	 * snapshotTask is built only when shadow copy is in use, matching the useShadowCopy checks in
	 * startShadowCopy and stopShadowCopy.
	 */
	protected void initWorkers()
	{
		statusUpdater = new StatusUpdater(backupSet.getLogDir(),
																			getRunningStatus(),
																			backupEvent);
		if (useShadowCopy)
		{
			String uid = ShadowCopyIpcThread.createUid(backupSet.getOwnerName(), backupSet.getName());
			snapshotTask = new ShadowCopyIpcThread(core, uid, backupEvent);
		}
	}

	public void prepareBackup()
	{
		prepareSources(backupSet);
	}

	/**
	 * Registers this object's event listener on the backup set event.
	 */
	public final void addEventListener()
	{
		// Safe to call more than once; the flag keeps the listener from being registered twice.
		if (!listenerAdded)
		{
			backupEvent.addListener(eventListener);
			listenerAdded = true;
		}
	}

	private void removeEventListener()
	{
		if (listenerAdded)
		{
			backupEvent.removeListener(eventListener);
			listenerAdded = false;
		}
	}
	
	/**
	 * Each nested finally undoes one setup step in reverse order: status tasks stopped, report and
	 * result logged, monitor terminated, logger flushed, finish pipe sent (which closes the logger
	 * and fires the completed event), and listener removed. Any Throwable from the job body is
	 * logged as an error event rather than thrown.
	 */
	public void executeBackup()
	{
		if (debugEnabled)
			System.out.println(LogHelper.getTimestamp() + DebugLog.getPrefix() +
												 "[BackupSetCmd.execute] Start");

		// Starts the job in SUCCESS with the BS_STOP_SUCCESS message; logJobResult later reports
		// whatever state holds at the end.
		transitionState(JobStatus.SUCCESS, "BS_STOP_SUCCESS");
		addEventListener();
		try
		{
			// Must be set before sendStartPipe, which starts this logger; createJobLogger throws
			// IllegalArgumentException for a null set or blank job name, and then only the
			// listener removal runs.
			jobLogger = getJobLogger();
			sendStartPipe();

			try
			{
				initWorkers();

				// Paired with terminate in the finally below.
				jobMonitor.start();

				try
				{
					try
					{
						DebugLog.logDebug("BackupSetCmd", "Execute...");

						if (debugEnabled)
							System.out.println(LogHelper.getTimestamp() +
																 DebugLog.getPrefix() +
																 "[BackupSetCmd.executeJob] Start");

						BackupSetType backupSet = this.backupSet;
						BackupSetEvent backupEvent = this.backupEvent;

						AbstractBackupRequestTask.hasBackupPrivilege();
						if (privileges != null)
							privileges.setPriority(16384); // below-normal priority class

						initHook();

						// Network sources are connected here only when impersonating; otherwise
						// prepareBackup is left to callers.
						if (useImpersonation)
						{
							prepareBackup();
						}

						// A historical job marks itself interrupted, fires a stop event naming the
						// job and skips the run. Its report is not sent, but the result is still
						// logged.
						boolean historicalJob = false;
						try
						{
							logStartBackup();
						}
						catch (HistoricalBackupException ex)
						{
							jobInterrupted = true;
							backupEvent.fireStopByJobInterruptedEvent(messages.getMessage("HISTORICAL_BACKUP_JOB") + ": " + jobName);
							historicalJob = true;
						}

						if (!historicalJob && canStartBackup())
						{
							// Started before beforeRun and stopped in the finally below, even if
							// the run throws.
							startStatusTasks();
							try
							{
								beforeRun();
								// The backup body runs only while isRunning() reports false after
								// beforeRun.
								if (!isRunning())
								{
									try
									{
										runPreCommandsIfEnabled();
										hookBeforeRun();
										try
										{
											// fetchRemoteFileList must come first: it builds the
											// generator and writer that uploadBackupFiles and
											// runUpload use.
											fetchRemoteFileList();
											uploadBackupFiles();
										}
										catch (Exception ex)
										{
											// Only ShadowExpt and InterruptedIOException are
											// logged and swallowed here. Others pass through the
											// two finally blocks to the Throwable handler below.
											if (!(ex instanceof ShadowExpt) && !(ex instanceof InterruptedIOException))
												throw ex;
											backupEvent.fireLogErrorEvent(ex.getMessage());
										}
										finally
										{
											releaseResources();
										}
									}
									finally
									{
										try
										{
											// Post-commands run even when the upload threw.
											runPostCommandsIfEnabled();
										}
										finally
										{
											// On non-Windows systems the parent of the set's log
											// directory is made recursively readable before
											// temporary files are removed.
											final File backupDir = backupSet.getLogDir();
											chmodRecursive(backupDir.getParentFile().getAbsolutePath());
											cleanTempFiles();
											backupStopped = true;
										}
									}
								}
							}
							finally
							{
								stopStatusTasks();
							}
						}

						// Returning here skips completeProfile, but the finally blocks still send
						// the report and log the result.
						if (isRunning())
						{
							return;
						}
						completeProfile();

						if (debugEnabled)
							System.out.println(LogHelper.getTimestamp() +
																 DebugLog.getPrefix() +
																 "[BackupSetCmd.execute] End");
					}
					catch (Throwable ex)
					{
						if (debugEnabled)
						{
							System.out.println(LogHelper.getTimestamp() +
																 DebugLog.getPrefix() +
																 "[BackupSetCmd.execute] Error: " +
																 ex.getMessage());
							ex.printStackTrace(System.err);
						}
						// The full formatted stack is logged only in debug mode; otherwise just
						// the message.
						backupEvent.fireLogErrorEvent(debugEnabled ? formatThrowable(ex, true) : ex.getMessage());
					}
					finally
					{
						// Skipped only for historical jobs.
						if (!jobInterrupted)
							sendBackupReport();

						logJobResult();
					}
				}
				finally
				{
					jobMonitor.terminate();
				}
			}
			finally
			{
				if (jobLogger != null)
				{
					jobLogger.flush();
				}

				// Called after the flush; sendFinishPipe also closes the logger and fires the
				// completed event.
				sendFinishPipe();
			}
		}
		finally
		{
			removeEventListener();
		}
	}
	
	/**
	 * Catches everything executeBackup lets escape, such as a failure in createJobLogger or
	 * chmodRecursive, and prints it instead of ending the thread with an uncaught exception.
	 */
	public void run()
	{
		try
		{
			executeBackup();
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.err);
		}
	}
	
	/**
	 * Converts the key into the running message, then in a finally removes the job's log directory
	 * when it holds an error or warning subdirectory. If getRunningMessage throws, the cleanup
	 * still happens but the interrupted event is not fired.
	 */
	protected final void stopWithMessage(String s)
	{
		try
		{
			s = StatusUpdater.getRunningMessage(s,
					backupSet.getOwnerName(),
					backupSet.getName());
		}
		finally
		{
			File errorDir = new File(backupSetDir, "error");
			File warningDir = new File(backupSetDir, "warning");
			if ((warningDir.exists() || errorDir.exists()) && backupSetDir.exists())
				FileUtil.deleteDir(backupSetDir);
		}

		backupEvent.fireInterruptedByRunning(s);
	}
	
	/**
	 * Retrieves profile value for current backup set source/vm under consideration.
	 *
	 * @return profile value
	 */
	private String getProfileValue()
	{
		String strProfile = "";
		try
		{
			ArrayUtil[] auProfile = backupSet.getOptions();
			if (auProfile != null && auProfile.length > 0)
			{
				for (int i = 0; i < auProfile.length; i++)
				{
					if (sourceName.equals(auProfile[i].getKey()))
					{
						strProfile = auProfile[i].getValue();
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			strProfile = "";
		}
		return strProfile;
	}
	
	/**
	 * Checks if backup is able to start.
	 *
	 * @return flag representing backup to start or not
	 */
	protected boolean canStartBackup()
	{
		// checkEnabled fills au with the blocking job's status, which validateStart passes to
		// stopWithMessage.
		ArrayUtil au = new ArrayUtil();
		boolean isNotEnabled = checkEnabled(au);
		return validateStart(isNotEnabled, au);
	}
	
	/**
	 * The checks run in a fixed order. First impersonation, only when running as a service with a
	 * custom XML. Then a profile reload and a check that files are selected. Then the blocking
	 * job: when isNotEnabled is true the job stops with au's key. Last, the temp directory. Start
	 * messages are logged only after all pass, and ok is true whenever the method reaches its end.
	 */
	protected final boolean validateStart(boolean isNotEnabled, ArrayUtil au)
	{
		boolean ok = true;

		if (useImpersonation && core.hasCustomXml())
		{
			boolean impersonated = AbstractBackupRequestTask.enableImpersonation(backupSet,
					backupEvent);
			if (!impersonated)
			{
				String emsg = messages.getMessage("IMPERSONATION_FAILED_AND_BACKUP_IS_STOPPED");
				backupEvent.fireLogErrorEvent(emsg);
				backupStopped = true;
				return false;
			}
		}

		core.getProfile();
		UserProfile.reload();

		if (backupSet.hasNoSelection())
		{
			backupEvent.fireLogWarnEvent(messages.getMessage("NO_FILE_SELECTED_BACKUP"));
			return false;
		}
		if (isNotEnabled)
		{
			stopWithMessage(au.getKey());
			return false;
		}
		else if (!checkTempDir())
			return false;
		
		logStartMessages();
		
		return ok;
	}
	
	protected void logStartMessages()
	{
		String strStartMsg = "...";
		
		// append profile value to the backup start message, if profile available.
		String strProfileVal = getProfileValue();
		if (strProfileVal != null && !"".equals(strProfileVal))
		{
			strStartMsg = strStartMsg + " " +
										messages.getMessage("BS_BACKUP_TYPE", strProfileVal);
		}
	
		// append delta type to the backup start message, if available.
		String strDeltaMsg = "F".equals(backupType) ? messages.getMessage("UI_V_BACKUP_DB_FULL_BACKUP") :
												 "D".equals(backupType) ? messages.getMessage("UI_V_BACKUP_DB_DIFFERENTIAL_BACKUP") :
												 "I".equals(backupType) ? messages.getMessage("UI_V_BACKUP_DB_INCREMENTAL_BACKUP") : "";
		if (strDeltaMsg != null && !"".equals(strDeltaMsg))
		{
			strStartMsg = strStartMsg + " " +
										messages.getMessage("BS_DELTA_TYPE", strDeltaMsg);
		}
		
		strStartMsg = messages.getMessage("BS_START_BACKUP", strStartMsg);
	
		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.detail = "";
		backupEvent.fireLogBackupEvent(logEvent);
	
		backupEvent.fireLogLocalInfoEvent(strStartMsg);
		backupEvent.fireLogServerInfoEvent(strStartMsg);
		backupEvent.fireLogInfoEvent(strStartMsg);
	
		strStartMsg = messages.getMessage("BS_USING_WORKING_DIR");
	
		logEvent = new BackupLogEvent();
		logEvent.detail = workingDir;
		backupEvent.fireLogBackupEvent(logEvent);
		
		strStartMsg = messages.getMessage("BS_GENERAL_MSG", strStartMsg, workingDir);
	
		backupEvent.fireLogLocalInfoEvent(strStartMsg);	
		backupEvent.fireLogServerInfoEvent(strStartMsg);
		backupEvent.fireLogInfoEvent(strStartMsg);
	}	

	/**
	 * The listing step is skipped when isRunning() is true, and a listing failure fires an
	 * interrupted-by-error event. Even so, the generator, change table and writer are built next,
	 * so the writer may get a null listing. Any failure in those steps is logged as
	 * UNABLE_TO_DO_BACKUP and leaves fileBackup unset. The shadow copy starts whenever
	 * isShadowEnabled returns true, outside the isRunning() check.
	 */
	protected void fetchRemoteFileList()		
	{
		boolean fullBackup = backupSet.isFullBackup();

		if (!isRunning())
		{
			try
			{
				DebugLog.logDebug("BackupSetCmd", "getRemoteFileList");
				String message = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
						messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES"));

				if (!isRunning())
				{
					// Removes any leftover per-set directory under the profile's temp dir before
					// the listing is loaded.
					File tempDir = new File(core.getTempDir(), backupSet.getId());
					if (FileUtil.exists(tempDir))
						FileUtil.delete(tempDir);

					try
					{
						BackupLogEvent logEvent = new BackupLogEvent();
						logEvent.detail = "";
						backupEvent.fireLogBackupEvent(logEvent);
						backupEvent.fireLogInfoEvent(message);

						beginRemoteListing(message);
					}
					catch (CloudStorageException idex)
					{
						// Cleared so later steps and releaseResources do not use a half-loaded
						// listing.
						remoteFileListing = null;
						String details = BackupFileException.getErrorMessage(idex);
						backupEvent.fireLogErrorEvent(details);
						backupEvent.fireInterruptedByErrorEvent(details);
					}
					catch (Throwable e1)
					{
						// When isRunning() is true the failure is not reported.
						if (isRunning())
							;
						else
						{
							String details = BackupFileException.getErrorMessage(e1);
							backupEvent.fireLogErrorEvent(details);
							remoteFileListing = null;
							String m = messages.getMessage("GET_REMOTE_LIST_ERROR");
							backupEvent.fireInterruptedByErrorEvent(m + " (" + details + ")");
						}
					}
					if (isRunning())
						;
					else
					{
						message = messages.getMessage("BS_GENERAL_MSG", message, messages.getMessage("BS_COMPLETE"));
						BackupLogEvent logEvent = new BackupLogEvent();
						logEvent.detail = "";
						backupEvent.fireLogBackupEvent(logEvent);
						backupEvent.fireLogInfoEvent(message);
					}
				}
				// These three steps run even after a listing failure; the writer needs the
				// generator, so the generator is created first.
				DebugLog.logDebug("BackupSetCmd", "createRequestGenerator");
				createRequestGenerator();

				DebugLog.logDebug("BackupSetCmd", "createBDB");
				requestGenerator.saveChangeTable();

				DebugLog.logDebug("BackupSetCmd", "createBackupSetChangeFile");
				createBackupWriter(fullBackup);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				String emsg = messages.getMessage("UNABLE_TO_DO_BACKUP", t.getMessage());
				backupEvent.fireLogErrorEvent(emsg);
			}
		}

		if (isShadowEnabled())
			startShadowCopy();
	}

	/**
	 * The nested finally blocks let each later release run even when an earlier one throws: shadow
	 * copy, then listing, then generator, then change files.
	 */
	protected void releaseResources()
	{
		try
		{
			if (needsFinalize())
				stopShadowCopy();
		}
		finally
		{
			try
			{
				if (remoteFileListing != null)
				{
					remoteFileListing.close();
				}
			}
			finally
			{
				try
				{
					if (requestGenerator != null)
					{
						requestGenerator.close();
					}
				}
				finally
				{
					if (fileBackup != null)
					{
						BackupSetChangeFile.releaseAll();
					}
				}
			}
		}
	}
		
	/**
	 * The field is assigned before load, so a failed load leaves it non-null until
	 * fetchRemoteFileList's handlers reset it.
	 */
	protected void beginRemoteListing(String message) throws BackupFileException, IOException, InterruptedException
	{
		remoteFileListing = new RemoteBDB(backupSet,
				workingDir,
				backupEvent,
				jobName,
				message);
		remoteFileListing.load();
	}

	protected boolean isBackupSetEnabled(BackupSetType backupSet)
	{
		return backupSet.isVssEnabled();
	}

	/**
	 * Sources are sorted, then each is checked for existence, mapped to its shadow path when a
	 * snapshot exists. "\\\\" and network paths count as existing without a file check. Missing
	 * sources are only warned about; they stay in the list passed to runUpload. requireFullUpload
	 * is cleared at the first existing source unless full upload is forced or the set is a full
	 * backup. With two sources where the first is missing and the second exists, the first is
	 * warned about and the flag is cleared at the second.
	 */
	protected void uploadBackupFiles()
	{
		if (isRunning())
			return;
	
		EventLogAdapter eventLogger = new EventLogAdapter(this);
		callbackRegistry.register(eventLogger);
		try
		{
			ArrayList sources = collectSources(backupSet);
			Collections.sort(sources);
			for (int i = 0; i < sources.size() && !isRunning(); i++)
			{
				String path = (String) sources.get(i);
				File pathFile = new File(path);
				boolean exist;
	
				String actualPath;
				File actualFile;
				if (shadowCopy.IsSnapShotCreated())
				{
					actualPath = shadowCopy.VolumeToShadowPath(path);
					// A drive root such as one ending in ":\\" gets a trailing "\\" child so the
					// shadow path names the volume root.
					actualFile = path.endsWith(":\\") ? new File(actualPath, "\\") : new File(actualPath);
					exist = actualPath.equals("\\\\") || FileUtil.isNetworkPath(actualPath) || FileUtil.exists(actualFile);
					if (exist == false)
					{
						String msgPath = path;

						// The warning shows both paths when the original exists but its shadow
						// counterpart does not.
						if (FileUtil.exists(pathFile) && !path.equals(actualFile.getPath()))
						{
							msgPath = path + " -> " + actualFile.getPath();
						}

						String emsg = messages.getMessage("BS_FILE_DOES_NOT_EXIST", msgPath);
						backupEvent.fireLogWarnEvent(emsg);
						continue;
					}
				}
				else
				{
					actualPath = path;
					actualFile = new File(actualPath);
					exist = actualPath.equals("\\\\") || FileUtil.isNetworkPath(actualPath) || FileUtil.exists(actualFile);
					if (exist == false)
					{
						String emsg = messages.getMessage("BS_FILE_DOES_NOT_EXIST", actualFile.getPath());
						backupEvent.fireLogWarnEvent(emsg);
						continue;
					}
				}
	
				if (!AppConfig.FORCE_FULL_UPLOAD && !backupSet.isFullBackup() && exist)
					requireFullUpload = false;
			}
	
			UploadRequest request = createUploader();
			runUpload(request, sources);
	
			System.gc();
			System.gc();
			System.gc();
			System.runFinalization();
		}
		catch (Exception ex)
		{
			// Errors are reported with the exception class name and not rethrown, so the caller's
			// ShadowExpt handler does not see them.
			String details = "[BackupSetCmd.uploadBackupFiles][" + ex.getClass().getName() + "] Error=" + BackupFileException.getErrorMessage(ex);
			backupEvent.fireErrorEvent(details);
			ex.printStackTrace();
			return;
		}
		finally
		{
			callbackRegistry.unregister(eventLogger);
	
			if (shadowCopy != null)
			{
				// After the upload, a snapshot that was created but has since disappeared is
				// logged as SC_MISSING to both the server and local error logs.
				if (shadowCopy.IsSnapShotCreated() && !shadowCopy.isSnapShotExist(backupEvent))
				{
					backupEvent.fireLogErrorEvent(messages.getMessage("SC_MISSING"));
					backupEvent.fireLogLocalErrorEvent(messages.getMessage("SC_MISSING"));
					return;
				}
			}
		}
	}

	/**
	 * Must be called after the source loop, because it passes the requireFullUpload value that
	 * loop computes.
	 */
	protected UploadRequest createUploader()
	{
		return new FileUploadRequest(shadowCopy, messages, backupSet, backupEvent, requireFullUpload, workingDir);
	}
	
	protected void sendBackupReport()
	{
		String userName = core.getProfile().getUserName();
		String encryptedPwd = core.getProfile().getPassword();
		String setId = backupSet.getId();
	
		try
		{
			// take a copy of the statistics while holding the state lock
			JobState2 statisticsCopy;
			// The statistics are copied under the state lock so the network send below does not
			// hold it; failures are logged, not thrown.
			synchronized(state)
			{
				statisticsCopy = state.copy();
			}
	
			EndBackupRequest req = new EndBackupRequest(userName,
					encryptedPwd,
					setId,
					jobName,
					statisticsCopy.status.name(),
					statisticsCopy,
					core);
	
			req.send(backupEvent);
		}
		catch (Exception ex)
		{
			backupEvent.fireLogErrorEvent(ex.getMessage());
		}
	}
	
	protected void hookBeforeRun()
	{
		// for subclass to override
	}
	
	protected void createRequestGenerator()
	{
		requestGenerator = new RequestGenerator(backupEvent, backupSet, jobName, fileQueue, core, backupType, workingDir);
	}
	
	protected void createBackupWriter(boolean fullBackup)
	{
		fileBackup = new BackupSetChangeFile(core,
				backupSet,
				remoteFileListing,
				backupEvent,
				fullBackup,
				requestGenerator,
				workingDir
		);
	}

	/**
	 * primaryEnabled needs the status updater running and its status not equal to "CDP". If the
	 * secondary updater also runs, its status overwrites the primary's in au, so au ends with the
	 * last running updater's status.
	 */
	protected boolean checkEnabled(ArrayUtil au)
	{
		boolean primaryEnabled = isUpdaterEnabled(statusUpdater, au) && isSupportedType(au.getKey());

		boolean secondaryEnabled =
				secondaryUpdater == null ? false
                                 : isUpdaterEnabled(secondaryUpdater, au);
		return primaryEnabled || secondaryEnabled;
	}
	
	protected boolean isSupportedType(String tid)
	{
		// Only the status "CDP" is treated as unsupported.
		return !"CDP".equals(tid);
	}

	protected boolean isPreCommandEnabled()
	{
		return true;
	}

	protected boolean isShadowEnabled()
	{
		return true;
	}

	protected void runPreCommandsIfEnabled()
	{
		if (isPreCommandEnabled())
		{
			runPreCommands(backupSet.getPreCommands());
		}
	}

	protected boolean isPostCommandEnabled()
	{
		return true;
	}

	protected boolean needsFinalize()
	{
		return true;
	}

	protected void runPostCommandsIfEnabled()
	{
		if (isPostCommandEnabled())
			runPostCommands(backupSet.getPostCommands());
	}

	/**
	 * Logs the start of the backup.
	 */
	protected void logStartBackup() throws HistoricalBackupException
	{
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		String infoMsg = getStartMessage();
		BackupLogEvent event = new BackupLogEvent();
		event.detail = "";
		backupEvent.fireLogBackupEvent(event);
		backupEvent.fireLogInfoEvent(infoMsg);

		// i.e. Check for historical backup job
		if (isHistoricalBackup(core, backupSet, jobName))
		{
			if (useImpersonation)
			{
				AckSender sender = new AckSender(core, backupSet);
				sender.sendAndCheckReply();
			}
			throw new HistoricalBackupException();
		}

		if (debugEnabled)
			System.out.println(LogHelper.getTimestamp() +
												 DebugLog.getPrefix() +
												 "[BackupSetCmd.logStartBackup] Start");

		if (isRunning())
		{
			if (debugEnabled)
				System.out.println(LogHelper.getTimestamp() +
													 DebugLog.getPrefix() +
													 "[BackupSetCmd.logStartBackup] Interrupted");

			return;
		}

		backupEvent.fireStartBackupEvent("");
	}

	protected void beforeRun()
	{
	}

	/** Hooks of the file stage of a job (the base job has none; commands that gate them per destination call them). */
	protected void initFileStage()
	{
	}

	protected void startListingIfEnabled()
	{
	}

	protected void completeProfile()
	{
		BackupSetType.cleanup();		
	}
	
	/**
	 * The first pass takes selected sources, skipping a bare "\\\\", UNC paths whose parent is
	 * "\\\\", and paths that do not exist; on Windows it canonicalizes them, keeping the original
	 * path when that fails. The second pass adds the top directories of applied or forced filters,
	 * where an empty top directory expands to every root. The same checks are applied, plus a
	 * recheck after canonicalizing. Paths are not deduplicated, so a path found in both passes
	 * appears twice.
	 */
	protected ArrayList collectSources(BackupSetType backupSet)
	{
		ArrayList sources = new ArrayList(128);

		for (Iterator itr = backupSet.getSelectedSources().iterator(); itr.hasNext();)
		{
			String iSource = (String) itr.next();
			String source = iSource;

			if (source.startsWith("\\\\")) // UNC path always start with \\
			{
				if ("\\\\".equals(source)) // If its just either of it (\\) (skip this).
				{
					String omsg = messages.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", source);
					backupEvent.fireLogWarnEvent(omsg);		
					continue;
				}

				File pathFile = new File(source);
				if ("\\\\".equals(pathFile.getParent())) // If the parent is \\ (skip this).
				{
					String omsg = messages.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", source);
					backupEvent.fireLogWarnEvent(omsg);		
					continue;
				}
			}

			File source_File = new File(source);
			if (!FileUtil.exists(source_File))
			{
				String omsg = messages.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", source);
				backupEvent.fireLogWarnEvent(omsg);		
				continue;
			}

			if (AppConfig.IS_WINDOWS)
			{
				try
				{
					File rootF = new File(source);
					source = (rootF).getCanonicalPath();
				}
				catch (java.io.IOException ioEx)
				{
					// Show exception information
					String errMsg = ioEx.getMessage();
					System.out.println(errMsg);
				}
			}

			sources.add(source);
		}
		ArrayList filters = backupSet.getFilters();

		for (int i = 0; i < filters.size(); i++)
		{
			ArrayList absFilePathList = new ArrayList();
			Filter filter = (Filter) filters.get(i);
			if (filter.isApplied() || filter.isForced())
			{
				absFilePathList.clear();
				String absFilePath = filter.getTopDir();
				if ("".equals(absFilePath))
				{ // Root folder. Need to collect from all drives/roots
					absFilePathList = new ArrayList(java.util.Arrays.asList(DriveUtil.getRoots()));
				}
				else
				{
					absFilePathList.add(absFilePath);
				}

				for (Iterator iter = absFilePathList.iterator(); iter.hasNext(); )
				{
					absFilePath = (String) iter.next();
					File absFile = new File(absFilePath);
					boolean isExist = true;

					// Only paths with a parent lose their trailing separator, so a root keeps its
					// own.
					if (absFile.getParentFile() != null)
					{
						// Remove the last File.separatorChar ("/" or "\\") from the absFilePath if it ends with it.
						if (absFilePath.endsWith("" + File.separator))
						{
							absFilePath = absFilePath.substring(0, absFilePath.length() - 1);
						}
					}

					if (absFilePath.startsWith("\\\\")) // UNC path always start with \\
					{
						if ("\\\\".equals(absFilePath)) // If its just either of it (\\) (skip this).
						{
							String omsg = messages.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", absFilePath);
							backupEvent.fireLogWarnEvent(omsg);
							isExist = false;
							continue;
						}

						File pathFile = new File(absFilePath);
						if ("\\\\".equals(pathFile.getParent())) // If the parent is \\ (skip this).
						{
							String omsg = messages.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", absFilePath);
							backupEvent.fireLogWarnEvent(omsg);
							isExist = false;
							continue;
						}
					}

					File absolueFile = new File(absFilePath);
					if (!FileUtil.exists(absolueFile))
					{
						String omsg = messages.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", absFilePath);
						backupEvent.fireLogWarnEvent(omsg);
						isExist = false;
						continue;
					}
					
					// Canonicalization falls back to the absolute path on failure, and the result
					// is checked for existence again below.
					if (AppConfig.IS_WINDOWS || AppConfig.USE_CANONICAL_PATH)
					{
						try
						{
							absolueFile = new File(absFilePath);
							absFilePath = absolueFile.getCanonicalPath();
						}
						catch (Exception ex)
						{
							absFilePath = absolueFile.getAbsolutePath();
						}
					}

					if (!FileUtil.exists(new File(absFilePath)))
					{
						String omsg = messages.getMessage("BS_FILTER_PATH_DOES_NOT_EXIST", absFilePath);
						backupEvent.fireLogWarnEvent(omsg);
						isExist = false;
						continue;
					}

					if (isExist)
					{
						sources.add(absFilePath);
					}
				}
			}
		}	
		// The resolved list is stored on the set as well as returned.
		backupSet.setResolvedSources(sources, AppConfig.IS_WINDOWS);
		return sources;
	}

	/**
	 * Deletes the job's log directory and then the direct children of the working directory one
	 * level deep. File.delete does not remove non-empty subdirectories, and a working directory
	 * that cannot be listed is skipped.
	 */
	protected void cleanTempFiles()
	{
		String message = messages.getMessage("BS_DELETE_TEMP_FILE");

		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.detail = workingDir;
		backupEvent.fireLogBackupEvent(logEvent);
		message = messages.getMessage("BS_GENERAL_MSG", message, workingDir);

		backupEvent.fireLogLocalInfoEvent(message);
		backupEvent.fireLogInfoEvent(message);
		backupEvent.fireLogServerInfoEvent(message);

		FileUtil.deleteDir(backupSetDir);

		File workingDirFile = new File(workingDir);
		File[] delFileList = workingDirFile.listFiles();
		for (int i = 0; (delFileList != null) && (i < delFileList.length); i++)
		{
			delFileList[i].delete();
		}
	}

	/**
	 * Existence is checked before writability, so a missing directory reports only
	 * TEMP_DIR_NOT_EXIST; either failure is logged with the quoted path and returns false.
	 */
	protected boolean checkTempDir()
	{
		String tempDir = backupSet.getTempDir();
		boolean ok = true;
		if (!BackupSetType.isDirExist(new File(tempDir)))
		{
			String omsg = messages.getMessage("TEMP_DIR_NOT_EXIST") +
										" " +
										messages.getMessage("TEMP_DIR") +
										" = \"" +
										tempDir +
										"\"";
			backupEvent.fireLogErrorEvent(omsg);
			ok = false;
		}
		else if (!BackupSetType.isDirWritable(new File(tempDir)))
		{
			String omsg = messages.getMessage("TEMP_DIR_ACCESS_DENIED") +
										" " +
										messages.getMessage("TEMP_DIR") +
										" = \"" +
										tempDir +
										"\"";
			backupEvent.fireLogErrorEvent(omsg);
			ok = false;
		}

		return ok;
	}
	
	/**
	 * Status text the statusUpdater publishes; isUpdaterEnabled reads such text back from another
	 * job's updater.
	 */
	protected String getRunningStatus()
	{
		return StatusUpdater.getStatusMessage(backupSet.getOwnerName(),
				backupSet.getName(),
				"BACKUP_JOB_RUNNING_STATUS");
	}
	
	protected void startStatusTasks()
	{
		if (statusUpdater != null)
			statusUpdater.start();
		if (secondaryUpdater != null)
			secondaryUpdater.start();
	}
	
	protected void stopStatusTasks()
	{
		if (statusUpdater != null)
			statusUpdater.shutdown();
		if (secondaryUpdater != null)
			secondaryUpdater.shutdown();
	}
		
	protected final BackupFileLocal convertFileToBackupFile(File file, String backupPath)
	{
		return convertFileToBackupFile(file, backupPath, "");
	}

	/**
	 * Builds a local backup-file entry from the file itself: "T" or "F" for directory,
	 * last-modified time as a string, the length as both sizes and data size, the absolute path,
	 * and extra. Object type is 0 for directories and 2 otherwise. The two-argument overload
	 * passes "" for extra.
	 */
	protected static BackupFileLocal convertFileToBackupFile(File file, String backupPath, String extra)
	{
		String isDirectory = "F";
		if (file.isDirectory())
		{
			isDirectory = "T";
		}
		DebugLog.logDebug("convertFileToBackupFile sType ", isDirectory);

		String strRelPath = backupPath;

		long timeInFile = file.lastModified();
		long sizeInFile = file.length();
		String longPathName = "";
		long dataSize = file.length();
		String dataSetEnd = "";
		byte fos = file.isDirectory() ? (byte) 0 : (byte) 2;

		String fileSystemObjectTargetPath = "";
		String fileSystemObjectTargetCanonicalPath = "";

		BackupFileLocal backupFile = new BackupFileLocal(isDirectory,
				"",
				strRelPath,
				Long.toString(timeInFile),
				-1L,
				"",
				false,
				"",
				sizeInFile,
				sizeInFile,
				"",
				-1,
				-1,
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				longPathName,
				dataSetEnd,
				Long.toString(dataSize),
				"",
				extra,
				file.getAbsolutePath(),
				"");
		backupFile.setFileSystemObjectType(fos);
		backupFile.setFileSystemObjectTargetPath(fileSystemObjectTargetPath);
		backupFile.setFileSystemObjectTargetCanonicalPath(fileSystemObjectTargetCanonicalPath);
		backupFile.setFileSystemObjectTargetType((byte) 1);
		DebugLog.logDebug("convertFileToBackupFile ", backupFile.toString());

		return backupFile;
	}

	/**
	 * The default passes null to requestGenerator.finish.
	 */
	protected UploadResult createResult()
	{
		return null;
	}

	/**
	 * Does nothing when isRunning() is true or no writer exists. The generator runs on its own
	 * thread, named with this object's hash code, while the uploader feeds the writer on this
	 * thread. On an exception the generator is aborted and the exception rethrown without joining.
	 * On the normal path the writer is closed, then the generator thread is joined and finished
	 * with createResult's value, and afterUpload runs last.
	 */
	protected void runUpload(UploadRequest request, ArrayList sources)
			throws UnexpectedExpt, IOException, InterruptedException
	{
		if (isRunning())
			return;
		if (fileBackup == null)
			return;

		Thread requestGeneratorThread;
		try
		{
			requestGeneratorThread = new Thread(requestGenerator, "RequestGenerator@" + hashCode());
			requestGeneratorThread.start();
			// Polls every 100 ms until the generator thread has started (it may already have
			// finished), so the uploader never starts before its consumer.
			while (!requestGeneratorThread.isAlive()
					&& requestGeneratorThread.getState() == Thread.State.NEW)
				Thread.sleep(100);

			if (!isRunning())
			{
				FileUploader uploader = new FileUploader(fileBackup, request, backupEvent);
				uploader.upload(backupSet, sources);
			}
		}
		catch (Exception ex)
		{
			requestGenerator.abort();
			throw ex;
		}
		finally
		{
			// Closes the writer on both paths, before the join below.
			fileBackup.close();
		}
		requestGeneratorThread.join();

		UploadResult re = createResult();
		requestGenerator.finish(re);
		afterUpload();
	}

	protected void afterUpload()
	{
		// for subclass to override
	}

	/**
	 * Rejects a null set or a null or blank job name with IllegalArgumentException, and trims the
	 * name, so " 12 " becomes "12". prepare runs for the set before the logger is built.
	 */
	public static JobLogger createJobLogger(BackupSetType sourceBackupSet,
																					String jobName)
	{
		if (sourceBackupSet == null)
		{
			String emsg = messages.getMessage("BSET_NULL");
			throw new IllegalArgumentException("[BackupSetCmd.getBackupJobLogger] " + emsg);
		}

		String trimmedJobName;
		if (jobName == null || "".equals(trimmedJobName = jobName.trim()))
		{
			throw new IllegalArgumentException("[BackupSetCmd.getBackupJobLogger] " +
																				 "Invalid backup job: " +
																				 jobName);
		}

		JobLogger.prepare(sourceBackupSet.getId(),
																sourceBackupSet.getContext());
		return new JobLogger(sourceBackupSet.getId(),
												 trimmedJobName,
												 sourceBackupSet.getContext());
	}

	protected JobLogger getJobLogger()
	{
		return createJobLogger(backupSet, jobName);
	}

	/**
	 * Starts the logger before sending the start message to a pipe named by the slot path plus the
	 * canonical home directory's name; pipe IOExceptions are printed, not propagated.
	 */
	protected void sendStartPipe()
	{
		jobLogger.start();

		try
		{
			if (privileges != null)
			{
				String startBackupMsg = messages.getMessage("BS_START_BACKUP", backupSet.getName());

				String pipeName = privileges.getMessagePipeSlotPath() + File.separator +
													core.getHomeDir().getCanonicalFile().getName();
				privileges.sendPipe(pipeName, startBackupMsg);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The finally closes the logger and fires the completed event with the final state even when
	 * the pipe send fails.
	 */
	protected void sendFinishPipe()
	{
		try
		{
			if (privileges != null)
			{
				String stopBackupMsg = messages.getMessage("BS_FINISH_BACKUP", backupSet.getName());
	
				String pipeName = privileges.getMessagePipeSlotPath() + File.separator +
													core.getHomeDir().getCanonicalFile().getName();
				privileges.sendPipe(pipeName, stopBackupMsg);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{			
			if (jobLogger != null)
			{
					jobLogger.close();
			}
			backupEvent.fireCompletedEvent(state);		
		}
	}
	
	/**
	 * COM is initialized here and uninitialized in stopShadowCopy. Each source is matched to the
	 * first drive whose path is a prefix of it, or a prefix of the drive path; the map keeps each
	 * drive once. Only drives of type 3 are kept, cut to their first two characters, for example
	 * "C:\\" becomes "C:". With no such volume the method returns before starting snapshotTask.
	 */
	protected void startShadowCopy()
	{
		if (privileges != null)
			privileges.CoInitializeEx(0);

		// Created even without a snapshot, so uploadBackupFiles has an object to query.
		shadowCopy = new ShadowCopy(backupEvent);
		if (useShadowCopy)
		{
			if (ShadowCopy.isSupported)
			{
				Collection col = getSourceCollection();
				ArrayList selectedVolume = new ArrayList();
				Iterator objIterator = col.iterator();
				String[] alias = DriveUtil.getDriveLetters();
				Map pathTypeMap = new HashMap();
				
				while (objIterator.hasNext())
				{
					String source = (String) objIterator.next();
					
					for (int i=0;i<alias.length;i++)
					{
						String drivePath = DriveUtil.getDrivePath(alias[i]);
						if (source.startsWith(drivePath) || drivePath.startsWith(source))
						{
							pathTypeMap.put(drivePath, new Integer(DriveUtil.getDriveType(drivePath)));
							break;
						}
					}
				}
				
				
				Iterator it = pathTypeMap.entrySet().iterator();
				
				while (it.hasNext())
				{
					Map.Entry pairs = (Map.Entry)it.next();
					String str = (String)pairs.getKey();
					Integer pathType = (Integer)pairs.getValue();
					if (pathType.intValue() == 3)
						selectedVolume.add(str.substring(0,2));
				}
				
				ArrayList vols = selectedVolume;
				if (vols.size() == 0) {
					return;
				}
				snapshotTask.start();
				backupEvent.fireStartSnapShotEvent("");
				try
				{
					shadowCopy.getVolumeShadowName(vols, DebugLog.debugEnabled, backupEvent);
				}
				catch (Exception e)
				{
					// A ShadowExpt is logged as info and the backup goes on without a snapshot;
					// any other exception is rethrown unchecked.
					if (!(e instanceof ShadowExpt))
						throw sneakyThrow(e);

					String emsg = null;
					String msg = e.getMessage();

					// A null message or the "<Unknown error code>" text maps to VSS_UNKNOWN_ERROR;
					// any other message is translated by Case_Error.
					if (msg != null && !"<Unknown error code>".equals(msg))
						emsg = shadowCopy.Case_Error(msg);
					else
						emsg = messages.getMessage("VSS_UNKNOWN_ERROR");
					logInfo(emsg);
					backupEvent.fireLogServerInfoEvent(emsg);
					emsg = messages.getMessage("SC_NORMAL_RUN");
					logInfo(emsg);
					backupEvent.fireLogServerInfoEvent(emsg);
				}
			}
		}
	}
		
	/**
	 * Finishes the snapshot only if one was created; COM is uninitialized in the finally even when
	 * that fails.
	 */
	protected void stopShadowCopy()
	{
		try
		{
			if (shadowCopy != null && shadowCopy.IsSnapShotCreated())
				shadowCopy.SetBackupfinish(backupEvent, true);
			if (useShadowCopy)
				snapshotTask.shutdown();
		}
		finally
		{
			if (privileges != null)
				privileges.CoUninitialize();
		}
	}

	/**
	 * Runs only on non-Windows systems and waits for the process to finish. Any failure, including
	 * an interrupted wait, is rethrown unchecked through sneakyThrow.
	 */
	private static void chmodRecursive(String dir)
	{
		try
		{
			if (!AppConfig.IS_WINDOWS)
			{
				String cmd[] = { "/bin/chmod", "-R", "755", dir };
				Process child = null;
				child = Runtime.getRuntime().exec(cmd);
				child.waitFor();
			}
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	protected void logJobResult()
	{
		// Reads the state under its lock. SUCCESS is logged as info, ERROR as an error, a
		// CdpBackupTask stopped by the user as info, and anything else as a warning.
		synchronized(state)
		{
			String message = state.getMessage();
			
			if (state.status == JobStatus.SUCCESS)
			{								
				backupEvent.fireLogInfoEvent(message);
			}
			else if (state.status == JobStatus.ERROR)
			{
				backupEvent.fireLogErrorEvent(message);
			}
			else if (this instanceof com.ixdaria.obc.core.action.cloud.CdpBackupTask &&
					"BS_STOP_BY_USER".equals(state.message))
			{
				backupEvent.fireLogInfoEvent(message);
			}
			else
			{
				backupEvent.fireLogWarnEvent(message);
			}			
		}
		
		BackupLogEvent logEvent = new BackupLogEvent();
		logEvent.detail = "";
		backupEvent.fireLogBackupEvent(logEvent);
	}
	
	/**
	 * Used by startShadowCopy to pick the volumes to snapshot.
	 */
	protected Collection getSourceCollection()
	{
		return backupSet.getSources(AppConfig.IS_WINDOWS);
	}

	protected void initHook()
	{
		// for subclass to override
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is erased at runtime, so the original throwable propagates unchanged. The
		// RuntimeException return type is never produced; it only lets callers write throw
		// sneakyThrow(e).
		throw (T) thrown;
	}
}
