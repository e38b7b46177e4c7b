/*
 * Collects changed backup entries into a change table, then turns each one into a task on one of
 * two thread pools. Delta generation goes to deltaPool, and every other kind of work goes to
 * requestPool. The add* methods clone each entry, give it an upload type, count it in the shared
 * ProgressReporter and file it in the table. run() drains the table on its own thread until
 * shutdown() sets stopped, or until markTerminating() has been called and isDone() reports both
 * pools and the table empty. generateDeltaFile fetches the previous checksums for a path and
 * writes a delta, falling back to a full upload when that fails; processMovedFiles pairs new and
 * deleted entries into copy entries.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.FileChangeHandler;
import com.ixdaria.afc.bfs.cloud.CloudSession;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.BlockDBException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetEventListener;
import com.ixdaria.afc.event.DeltaLogEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.event.TaggedLogEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.ManagedTask;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.SizeFormatter;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.UploadType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.BackupStatsStatement;
import com.alrero.backupcmd.DeltaCancelledException;
import com.alrero.backupcmd.DeltaContext;
import com.alrero.backupcmd.DeltaListener;
import com.alrero.backupcmd.DeltaRatioExceededException;
import com.alrero.backupcmd.DeltaSource;
import com.alrero.backupcmd.DecodingInputStream;
import com.alrero.backupcmd.DeltaException;
import com.alrero.backupcmd.EmitException;
import com.alrero.backupcmd.FileOutputs;
import com.alrero.backupcmd.FileQueue;
import com.alrero.backupcmd.FileSizeMismatchException;
import com.alrero.backupcmd.FileUploader;
import com.alrero.backupcmd.DeltaFileGenerator;
import com.alrero.backupcmd.GetChecksumRequest;
import com.alrero.backupcmd.InputStreamWrapper;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.ResourceCleaner;
import com.alrero.backupcmd.ResourceSource;
import com.alrero.backupcmd.UploadRequest;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

public class RequestGenerator implements FileChangeHandler, Runnable
{
	/**
	 * Static, so it is read once from the system property when the class loads, and
	 * setDebugProperty changes it for every generator in the JVM.
	 */
	private static boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.delta.debug"));
	/**
	 * A name matches only when it ends with a dot, four digits, five groups of a dash and two
	 * digits, then ".F.vddk", ".I.vddk" or ".D.vddk". In a VMware set, a matching file never gets
	 * a checksum path or a delta.
	 */
	private static final Pattern VDDK_FILE_PATTERN = Pattern.compile(".*\\.\\d{4}(-\\d{2}){5}\\.(F|I|D)\\.vddk$");
	/**
	 * Registered on the event at the start of run() and removed again in its finally block.
	 */
	private BackupSetEventListener backupSetListener = new RefreshEventListener(this);
	protected ObcRes resources = ProjectInfo.getResources();
	/**
	 * Shared by every file task this generator creates; its id also goes into the temporary mail
	 * title during MAPI delta generation.
	 */
	protected JobState uploadStats = new JobState();
	protected BackupSetType backupSetProfile = null;
	protected AbstractDestination destination = null;
	private String userName = null;
	private String userDomain = null;
	protected String backupSetName = null;
	protected String sessionKey = null;
	protected BackupSetEvent event = null;
	/**
	 * Set only by shutdown(). Both loops in run() test it, and isIdle() treats a stopped generator
	 * as idle.
	 */
	protected boolean stopped = false;
	protected ProjectInfo obcCore = null;
	private Sleeper sleeper = new Sleeper();
	private boolean localCopy = false;
	/**
	 * The queue between the add* methods, which fill it, and run(), which takes entries out with
	 * nextFile() and removes each one once it has been dispatched.
	 */
	protected BackupFileChangeTable changeTable = new BackupFileChangeTable();
	private boolean checksumEnabled = false;
	private boolean deltaEnabled = false;
	private long minDeltaSize = 0;
	/**
	 * Volatile because markTerminating() is called from another thread while run() polls the flag
	 * on every pass.
	 */
	private volatile boolean terminating = false;
	/**
	 * Replaced by a new event at the start of each delta generation and again after each attempt
	 * in generateDeltaSafe.
	 */
	public DeltaLogEvent deltaEvent = new DeltaLogEvent();
	/**
	 * Makes sure the warning that delta is turned on but checksums are unsupported is logged at
	 * most once per generator.
	 */
	private boolean deltaNotEnabledWarned = false;
	protected MAPIExMessageBackupManager mapiManager = null;
	protected ResourceSource mailHelper = null;
	/**
	 * Built in the constructor with requestThread threads, or with the maxConcurrentRequest
	 * property when that holds a number.
	 */
	protected ConcurrencyManager requestPool;
	protected String backupType;
	protected ProgressReporter statistics;
	private String checksumDir;
	private static final int maxDeltaThreads;
	private static final String deltaThreadsProperty;
	private static final ThreadGroup concurrencyGroup;
	/**
	 * Progress source handed to each DeltaFileGenerator and DeltaFileTask; run() attaches
	 * progressListener to it and detaches it at the end.
	 */
	private DeltaSource progressReporter = new DeltaSource();
	/**
	 * This initializer reads concurrencyGroup and maxDeltaThreads. Both are set by the static
	 * blocks, which always run before any instance is built.
	 */
	protected ConcurrencyManager deltaPool = new ConcurrencyManager(concurrencyGroup, maxDeltaThreads);

	private UploadRequest taskHandler;
	private DeltaListener progressListener = new DeltaProgressListener(this);

	static
	{
		// Kept in a static field so the raw property text stays available next to the parsed
		// count.
		deltaThreadsProperty = System.getProperty("com.ixdaria.obc.core.bset.file.RequestGenerator.maxDeltaThreads");
		// With no property, the processor count divided by four is clamped to between 1 and 2: 1
		// or 4 processors give 1, 8 or 32 give 2. A property value that is not a number makes
		// class initialisation fail.
		maxDeltaThreads = deltaThreadsProperty == null ? Math.min(2, Math.max(1, AppConfig.getProcessorCount() / 4)) : Integer.parseInt(deltaThreadsProperty);
	}

	/**
	 * Size of the file whose delta is being built, set just before generation and read through
	 * getDeltaFileSize.
	 */
	private long deltaFileSize;
	/**
	 * Bytes of the current delta done so far; reset to 0 per file and subtracted from the
	 * statistics again when a delta is abandoned.
	 */
	private long deltaBytesDone;

	/**
	 * For example, 2 processors give 2 request threads and 16 give 4.
	 */
	private static int defaultConcurrentRequests = Math.min(4, AppConfig.getProcessorCount());
	/**
	 * Read once. When it parses as an integer it overrides the requestThread passed to any
	 * constructor.
	 */
	private static String concurrentRequestProperty = System.getProperty("com.ixdaria.obc.core.bset.file.RequestGenerator.maxConcurrentRequest");

	static
	{
		// Both pools of every generator create their threads in this one group.
		concurrencyGroup = new ThreadGroup("[RequestGenerator.ConcurrencyManager]");
	}

	/**
	 * Public entry point without MAPI or mail helper; the chain reaches the full constructor
	 * through the private overloads with defaultConcurrentRequests threads.
	 */
	public RequestGenerator(BackupSetEvent event, BackupSetType backupSetProfile, String sessionKey, FileQueue syncQueue, ProjectInfo obcCore, String backupType, String checksumDir)
	{
		this(event, backupSetProfile, sessionKey, syncQueue, obcCore, backupType, false, checksumDir);
	}

	private RequestGenerator(BackupSetEvent event, BackupSetType backupSetProfile, String sessionKey, FileQueue syncQueue, ProjectInfo obcCore, String backupType, boolean localCopy, String checksumDir)
	{
		this(event, backupSetProfile, sessionKey, syncQueue, obcCore, backupType, false, null, null, new ProgressReporter(event), checksumDir);
	}

	/**
	 * MAPI variant: run() calls the manager's COM init and term on its own thread, and file tasks
	 * and delta generation use it to load and export messages.
	 */
	public RequestGenerator(BackupSetEvent event, BackupSetType backupSetProfile, String sessionKey, FileQueue syncQueue, ProjectInfo obcCore, String backupType, boolean localCopy, MAPIExMessageBackupManager mapiManager, String checksumDir)
	{
		this(event, backupSetProfile, sessionKey, syncQueue, obcCore, backupType, localCopy, mapiManager, null, new ProgressReporter(event), checksumDir, defaultConcurrentRequests);
	}

	/**
	 * Same as the MAPI variant, but with an explicit request thread count that the
	 * maxConcurrentRequest property can still override.
	 */
	public RequestGenerator(BackupSetEvent event, BackupSetType backupSetProfile, String sessionKey, FileQueue syncQueue, ProjectInfo obcCore, String backupType, boolean localCopy, MAPIExMessageBackupManager mapiManager, String checksumDir, int requestThread)
	{
		this(event, backupSetProfile, sessionKey, syncQueue, obcCore, backupType, localCopy, mapiManager, null, new ProgressReporter(event), checksumDir, requestThread);
	}

	/**
	 * Variant for sets read through a ResourceSource; the helper is passed to file tasks and to
	 * openInputStream during delta generation.
	 */
	public RequestGenerator(BackupSetEvent event, BackupSetType backupSetProfile, String sessionKey, FileQueue syncQueue, ProjectInfo obcCore, String backupType, boolean localCopy, ResourceSource mailHelper, String checksumDir)
	{
		this(event, backupSetProfile, sessionKey, syncQueue, obcCore, backupType, localCopy, null, mailHelper, new ProgressReporter(event), checksumDir, defaultConcurrentRequests);
	}

	private RequestGenerator(BackupSetEvent event, BackupSetType backupSetProfile, String sessionKey, FileQueue syncQueue, ProjectInfo obcCore, String backupType, boolean localCopy, MAPIExMessageBackupManager mapiManager, ResourceSource mailHelper, ProgressReporter progressReporter, String checksumDir)
	{
		this(event, backupSetProfile, sessionKey, syncQueue, obcCore, backupType, localCopy, null, null, progressReporter, checksumDir, defaultConcurrentRequests);
	}

	/**
	 * Every constructor ends here. backupSetProfile and event must not be null because they are
	 * used at once. obcCore may be null; then user name and domain are null and checksumEnabled is
	 * false, so isDeltaCandidate never accepts an entry.
	 */
	private RequestGenerator(BackupSetEvent event, BackupSetType backupSetProfile, String sessionKey, FileQueue syncQueue, ProjectInfo obcCore, String backupType, boolean localCopy, MAPIExMessageBackupManager mapiManager, ResourceSource mailHelper, ProgressReporter progressReporter, String checksumDir, int requestThread)
	{
		long startTime = System.currentTimeMillis();
		this.backupSetProfile = backupSetProfile;
		this.destination = backupSetProfile.getDestinationSettings().getDestination(event.getDestinationID());
		backupSetProfile.getBackupDestination();
		this.event = event;
		this.obcCore = obcCore;
		this.userName = obcCore != null ? obcCore.getProfile().getUserName() : null;
		this.userDomain = obcCore != null ? obcCore.getProfile().getUserDomain() : null;
		this.backupSetName = backupSetProfile.getName();
		this.sessionKey = sessionKey;
		// Checksums, and so block deltas, are used only when the profile reports sync support.
		this.checksumEnabled = obcCore == null ? false : obcCore.getProfile().isSyncSupported();
		this.deltaEnabled = backupSetProfile.getDeltaSettings().isEnabled();
		this.minDeltaSize = backupSetProfile.getDeltaSettings().getMinDeltaSize();
		this.localCopy = localCopy;
		this.mapiManager = mapiManager;
		this.mailHelper = mailHelper;
		this.statistics = progressReporter;
		this.checksumDir = checksumDir;
		// The default is the thread count passed in.
		int requestSize = requestThread;
		try
		{
			// Setting the request size if the number appear on system property. 
			requestSize = Integer.parseInt(concurrentRequestProperty);
		}
		catch (NumberFormatException e)
		{
		}

		requestPool = new ConcurrencyManager(concurrencyGroup, requestSize);
		// Only the empty string falls back to the schedule description; null is kept as null.
		if ("".equals(backupType))
		{
			this.backupType = backupSetProfile.getScheduleDescription();
		}
		else
			this.backupType = backupType;
	}

	/**
	 * run() calls flush() and keepAlive() on the session it gets here, so running the generator
	 * relies on an override that returns one.
	 */
	public CloudSession getCloudSession()
	{
		return null;
	}

	/**
	 * A null result means run() submits tasks without locking or notifying a queue, and
	 * saveChangeTable opens the table with the sqlite3 option off.
	 */
	public CdpQueue getSyncTarget()
	{
		return null;
	}

	/**
	 * Opens the change table named "bfTable" under checksumDir, in sqlite3 mode only when a sync
	 * target exists.
	 */
	public final void saveChangeTable() throws Throwable
	{
		boolean using_sqlite3_fs = getSyncTarget() != null;
		changeTable.open(new File(checksumDir), "bfTable", using_sqlite3_fs);
	}

	/**
	 * Passed straight to the change table; setEnabled is the public name for it.
	 */
	public final void setChangeTableFlag(boolean flag)
	{
		changeTable.setFlag(flag);
	}

	public final UploadRequest getTaskHandler()
	{
		return taskHandler;
	}

	public final void setTaskHandler(UploadRequest taskHandler)
	{
		this.taskHandler = taskHandler;
	}

	public final void handleEvent(BackupSetChangeFile2 changeFile)
	{
	}

	/**
	 * The check depends on the declaration order of UploadType: it accepts every constant declared
	 * after NEW_FILE except SKIPPED_FILE and SKIPPED_DIR. Reordering the enum changes which
	 * entries make run() flush the cloud session first.
	 */
	protected boolean isDeltaEligible(UploadType uploadType)
	{
		int type = uploadType.ordinal();
		final boolean b = type > UploadType.NEW_FILE.ordinal() && type != UploadType.SKIPPED_FILE.ordinal() && type != UploadType.SKIPPED_DIR.ordinal();
		return b;
	}

	/**
	 * Dispatch loop, meant to run on its own thread; everything set up before the try block is
	 * undone in the finally block.
	 */
	public void run()
	{
		BackupFileLocal backupfile = null;
		int count = 0;
		// Sync target and session are read once, so overrides are consulted a single time per run.
		final CdpQueue syncTarget = this.getSyncTarget();
		ConcurrencyManager taskRequestPool = requestPool;
		final CloudSession cloudSession = this.getCloudSession();
		this.event.addListener(backupSetListener);
		this.progressReporter.addListener(this.progressListener);
		if (this.mapiManager != null)
		{
			// COM is initialised on the dispatching thread, and termThreadCOM in the finally block
			// releases it on the same thread.
			this.mapiManager.initThreadCOM();
		}
		try
		{
			// The statistics reporter gets its own thread, named after this generator's hash code;
			// statistics.stop() in the finally block ends it.
			new Thread(this.statistics, new StringBuffer("BackupStatistics-").append(this.hashCode()).toString()).start();
			AbstractBackupRequestTask task = null;
			while (!this.stopped)
			{
				try
				{
					// The only normal exit apart from stopped: terminating must be set and
					// isDone() must find both pools and the table empty. The session is flushed
					// before returning, and the finally block still runs.
					if (this.terminating && this.isDone())
					{
						cloudSession.flush();
						return;
					}
					// With nothing to do, or while paused, the loop waits on this object for up to
					// 500 ms and checks again.
					if (this.isIdle() || this.isPaused(true))
					{
						synchronized (this)
						{
							this.wait(500L);
						}
					}
					else
					{
						// Drains the table until it is empty or shutdown() sets stopped; a null
						// from nextFile() ends this pass.
						while (!this.stopped && (backupfile = this.changeTable.nextFile()) != null)
						{
							++count;
							// The mask keeps the low 12 bits, so keepAlive runs every 4096
							// entries, for example at 4096 and 8192.
							if ((count & 0xFFF) == 0x0)
							{
								cloudSession.keepAlive();
							}
							final UploadType uploadType = backupfile.getUploadType();
							// Pending session output is flushed before any delta-eligible entry is
							// dispatched.
							if (this.isDeltaEligible(uploadType))
							{
								cloudSession.flush();
							}
							final boolean fall_through;
							// For MAPI runs, the mail properties are loaded before these types are
							// dispatched. A missing file is logged locally and to the server and
							// the entry is dropped; any other failure is ignored and the entry
							// goes on as usual.
							if ((fall_through = (this.mapiManager != null && (uploadType.isNewFile() || uploadType.isUpdateFile() || uploadType.isMoveFile() || uploadType.isUpdateHeader() || uploadType.isGenerateDelta()))))
							{
								try
								{
									this.mapiManager.loadMailProperties(backupfile);
								}
								catch (FileNotFoundException fnf)
								{
									final String sSource = backupfile.getFullPath();
									final String warning = this.resources.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", sSource);
									this.event.fireLogInfoEvent(warning);
									this.event.fireLogServerInfoEvent(warning);
									this.changeTable.remove(backupfile);
									continue;
								}
								catch (Throwable t)
								{
								}
							}
							// Exactly one branch matches each upload type. The label is handed to
							// the pool with the task.
							String taskDescription = null;
							if (uploadType.isNewFile())
							{
								task = this.newFileTask(backupfile);
								taskDescription = new StringBuffer("[RequestGenerator][NewFileTask] ").append(backupfile.getFilePath()).toString();
							}
							else if (uploadType.isUpdateFile())
							{
								task = this.updateFileTask(backupfile, this.backupType);
								taskDescription = new StringBuffer("[RequestGenerator][UpdateFileTask] ").append(backupfile.getFilePath()).toString();
							}
							else if (uploadType.isDeleteFile())
							{
								task = this.deleteFileTask(backupfile);
								taskDescription = new StringBuffer("[RequestGenerator][DeleteFileTask] ").append(backupfile.getFullPath()).toString();
							}
							else if (uploadType.isUpdatePermission())
							{
								task = this.updatePermissionTask(backupfile);
								taskDescription = new StringBuffer("[RequestGenerator][UpdatePermissionTask] ").append(backupfile.getFilePath()).toString();
							}
							else if (uploadType.isCopyFile())
							{
								task = this.copyFileTask(backupfile);
								taskDescription = new StringBuffer("[RequestGenerator][CopyFileTask] ").append(backupfile.getFilePath()).toString();
							}
							else if (uploadType.isMoveFile())
							{
								task = this.moveFileTask(backupfile);
								taskDescription = new StringBuffer("[RequestGenerator][MoveFileTask] ").append(backupfile.getFilePath()).append(" -> ").append(backupfile.getFullPath()).toString();
							}
							else if (uploadType.isUpdateHeader())
							{
								task = this.updateHeaderTask(backupfile);
								taskDescription = new StringBuffer("[RequestGenerator][UpdateHeaderTask] ").append(backupfile.getDisplayName()).toString();
							}
							else if (uploadType.isFinishBackup())
							{
								task = this.finishBackupTask(backupfile);
								boolean hasSameFileChangeType = false;
								// Asks the finish task whether it has to wait for any task still
								// in the delta pool; one match is enough to hold it back.
								for (final Object req : this.deltaPool.getTasks())
								{
									if (task.shouldSkip((ManagedTask) req))
									{
										hasSameFileChangeType = true;
										break;
									}
								}
								if (hasSameFileChangeType)
								{
									// Requeue until the delta tasks it depends on are finished
									this.changeTable.remove(backupfile);
									// The entry goes back as a pending entry under the directory
									// index taken from its own key, and the 500 ms sleep keeps the
									// loop from spinning while the deltas run.
									final BackupFileChangeTable$BackupFileChangeKey temp_key = (BackupFileChangeTable$BackupFileChangeKey) backupfile.getKey();
									this.changeTable.addPendingFile(backupfile, temp_key.getDirIdx());
									this.sleeper.sleep(500L);
									continue;
								}
								else
								{
									taskDescription = new StringBuffer("[RequestGenerator][FinishBackupTask] ").append(backupfile.getFilePath()).toString();
								}
							}
							else if (uploadType.isGenerateDelta())
							{
								// Delta work goes to deltaPool and skips the sync target branch
								// below, since the task only builds the delta.
								task = this.generateDeltaTask(backupfile);
								taskDescription = new StringBuffer("[RequestGenerator][GenerateDeltaFileTask] ").append(backupfile.getFilePath()).toString();
								this.submitTask(this.deltaPool, task, taskDescription);
								this.changeTable.remove(backupfile);
								continue;
							}
							else
								throw new RuntimeException("This should never be called because there should be no other value");
							// notifyAll needs the target's monitor, and the submit happens inside
							// the same synchronized block.
							if (syncTarget != null)
							{
								synchronized (syncTarget)
								{
									this.submitTask(taskRequestPool, task, taskDescription);
									// the change queue's CDP run waits on it for its next change
									syncTarget.notifyAll();
								}
							}
							else
								this.submitTask(taskRequestPool, task, taskDescription);
							// The entry leaves the table once its task has been handed to
							// submitTask, which submits nothing while isPaused(false) is true.
							this.changeTable.remove(backupfile);
						}
					}
				}
				catch (Exception e)
				{
					// Any failure while building or submitting a task is printed and logged
					// against the entry's path, and the entry is removed so nextFile() does not
					// return it again. The outer loop then goes on.
					e.printStackTrace();
					if (backupfile != null)
					{
						this.event.fireLogErrorEvent(new StringBuffer().append(backupfile.getFullPath()).append(": ").append(e).toString());
						this.changeTable.remove(backupfile);
						backupfile = null;
					}
				}
			}
		}
		finally
		{
			// Undoes the setup in run(), then shutdown() stops both pools; this happens however
			// the loop ends.
			if (this.mapiManager != null) this.mapiManager.termThreadCOM();
			this.statistics.stop();
			this.event.removeListener(this.backupSetListener);
			this.progressReporter.removeListener(this.progressListener);
			this.shutdown();
		}
	}

	/**
	 * Each factory is protected so a subclass can return its own task type; all share this
	 * generator, uploadStats and the MAPI manager.
	 */
	protected AbstractBackupRequestTask newFileTask(BackupFileLocal backupfile) throws FileExpt
	{
		return new NewFileBackupTask(this, backupfile, uploadStats, null, mapiManager, mailHelper);
	}

	protected AbstractBackupRequestTask updateFileTask(BackupFileLocal backupfile, String backupType) throws FileExpt
	{
		return new UpdateFileTask(this, backupfile, uploadStats, backupType, null, mapiManager, mailHelper);
	}

	protected AbstractBackupRequestTask deleteFileTask(BackupFileLocal backupfile) throws FileExpt
	{
		return new DeleteFileTask(this, backupfile, uploadStats, null, mapiManager);
	}

	protected AbstractBackupRequestTask moveFileTask(BackupFileLocal backupfile) throws FileExpt
	{
		return new MoveFileTask(this, backupfile, uploadStats, null, mapiManager);
	}

	protected AbstractBackupRequestTask copyFileTask(BackupFileLocal backupfile) throws FileExpt
	{
		return new CopyFileTask(this, backupfile, uploadStats, null, mapiManager);
	}

	protected AbstractBackupRequestTask updatePermissionTask(BackupFileLocal backupfile) throws FileExpt
	{
		return new UpdatePermissionTask(this, backupfile, uploadStats, null, mapiManager);
	}

	/**
	 * The finish task gets only the generator and the entry; run() checks its shouldSkip against
	 * delta tasks before submitting it.
	 */
	protected AbstractBackupRequestTask finishBackupTask(BackupFileLocal backupfile)
	{
		return new FileFinishTask(this, backupfile);
	}

	/**
	 * The delta task reports progress through progressReporter, which run() connects to
	 * progressListener.
	 */
	protected AbstractBackupRequestTask generateDeltaTask(BackupFileLocal backupfile)
	{
		return new DeltaFileTask(this, backupfile, progressReporter);
	}

	protected AbstractBackupRequestTask updateHeaderTask(BackupFileLocal backupfile) throws FileExpt
	{
		return new UpdatePropertiesTask(this, backupfile, uploadStats, null, mapiManager);
	}

	public final ProjectInfo getObcCore()
	{
		return obcCore;
	}

	public final BackupSetType getBackupSetProfile()
	{
		return backupSetProfile;
	}

	public final String getUserName()
	{
		return userName;
	}

	public final String getUserDomain()
	{
		return userDomain;
	}

	public final String getBackupSetName()
	{
		return backupSetName;
	}

	public final String getSessionKey()
	{
		return sessionKey;
	}

	// The names the change file and the tasks use for the generator's parts and operations.

	/** The job the run's entries belong to (the session key). */
	public final String getOwnerId()
	{
		return sessionKey;
	}

	/**
	 * Read from the profile on every call; null when there is no obcCore.
	 */
	public final String getUserPassword()
	{
		return obcCore != null ? obcCore.getProfile().getPassword() : null;
	}

	public final ProjectInfo getObcContext()
	{
		return obcCore;
	}

	public final BackupSetEvent getEventSink()
	{
		return event;
	}

	public final BackupSetType getBackupSet()
	{
		return backupSetProfile;
	}

	public final ProgressReporter getProgressReporter()
	{
		return statistics;
	}

	/** Whether the run backs up an Exchange mail store (it holds the job's MAPI manager). */
	public final boolean isMapi()
	{
		return mapiManager != null;
	}

	/**
	 * Alias used by the change file for new entries; see addBackupFile.
	 */
	public final void addToNew(BackupFileLocal backupfile, ArrayList dirIdx)
	{
		addBackupFile(backupfile, dirIdx);
	}

	/**
	 * Deleted entries are typed by addFileSystemObject by kind: link to directory, link, directory
	 * or file.
	 */
	public final void addToDelete(BackupFileLocal backupfile, ArrayList dirIdx)
	{
		addFileSystemObject(backupfile, dirIdx);
	}

	/**
	 * Updated entries may become delta entries through addFileWithDelta.
	 */
	public final void addToUpdate(BackupFileLocal backupfile, ArrayList dirIdx)
	{
		addFileWithDelta(backupfile, dirIdx);
	}

	public final void addToUpdatePermission(BackupFileLocal backupfile, ArrayList dirIdx)
	{
		addUpdatePermission(backupfile, dirIdx);
	}

	public final void addToUpdateDisplayName(BackupFileLocal backupfile, ArrayList dirIdx)
	{
		addHeaderUpdate(backupfile, dirIdx);
	}

	/** Queues the finish entry of a path (handed out once the run ends). */
	public final void addToFinish(BackupFileLocal backupfile, ArrayList dirIdx)
	{
		// The clone keeps the caller's object unchanged. The FINISH_BACKUP copy goes in as a
		// pending entry.
		BackupFileLocal c_backupfile = backupfile.clone();
		c_backupfile.setUploadType(UploadType.FINISH_BACKUP);
		this.changeTable.addPendingFile(c_backupfile, dirIdx);
	}

	/** Whether new and deleted files are paired into moves. */
	public final void setEnabled(boolean enabled)
	{
		setChangeTableFlag(enabled);
	}

	/**
	 * Stops the generator at once (the upload failed, or the job was stopped): the tasks its pools
	 * have not started are dropped, its pools stop and no more entries are handed out.
	 */
	public final void abort()
	{
		// Queued tasks are cleared before shutdown() so the pools stop without starting them.
		requestPool.clear();
		deltaPool.clear();
		shutdown();
	}

	/** After the run: logs the totals of what was sent. */
	public void finish(com.alrero.backupcmd.UploadResult result)
	{
		// Passing null logs the totals but writes no statistics records.
		logBackupTotals(null);
	}

	/** Releases the generator: its pools stop and the run's change table files are removed. */
	public final void close()
	{
		// shutdown() runs first so no task is still using the tables when they are deleted.
		shutdown();
		changeTable.deleteTables();
	}

	// The CDP task hands the changed paths of its queue to the generator through the run's change file.

	private BackupSetChangeFile fileBackup;
	/**
	 * Counter that gives each path from addPath its own index.
	 */
	private int pathCount = 0;

	public final void setFileBackup(BackupSetChangeFile fileBackup)
	{
		this.fileBackup = fileBackup;
	}

	/**
	 * A changed path of the CDP queue: compared with the index by the change file and queued as it finds.
	 * The caller's list is the directory index it hands with every record, so it stays as it is.
	 */
	public final void addPath(BackupFileLocal backupfile, ArrayList callerDirIdx)
	{
		// Each record gets a new one-element index from the counter: the first call gives [0], the
		// next [1]. fileBackup must have been set through setFileBackup beforehand.
		ArrayList dirIdx = new ArrayList();
		dirIdx.add(new Integer(pathCount++));
		fileBackup.process(backupfile, dirIdx);
	}

	/** The run's debug switch ("true" turns on the delta trace). */
	public final void setDebugProperty(String value)
	{
		// Changes the static flag, so the delta trace switches on or off for all generators.
		debug = "true".equalsIgnoreCase(value);
	}

	/** Makes the delta of an entry (generateDelta). */
	public final boolean createDeltaFile(BackupFileLocal backupfile) throws FileBackupException
	{
		return generateDelta(backupfile);
	}

	/** Puts an entry back into the change table with its upload type (addFileToTable). */
	public final void registerFile(BackupFileLocal backupfile, ArrayList dirIdx)
	{
		addFileToTable(backupfile, dirIdx);
	}

	/**
	 * Entries that only upload a checksum get a checksum path and NEW_FILE. Directories get
	 * NEW_DIR. Other files get NEW_FILE and also get a checksum path when a later delta is
	 * possible: delta enabled, not EFS, not a VMware vddk file, size above minDeltaSize and above
	 * 0, and checksums supported. Without checksum support a warning is logged once.
	 */
	public void addBackupFile(BackupFileLocal backupfile, ArrayList dirIdx)
	{
		BackupFileLocal c_backupfile = backupfile.clone();
		if (c_backupfile.isUploadCheckSumOnly())
		{
			File checksumFile = BackupSetType.getChecksumFile(c_backupfile.getName(), localCopy, checksumDir);
			c_backupfile.setChecksumPath(checksumFile.getAbsolutePath());
			c_backupfile.setUploadType(UploadType.NEW_FILE);
			statistics.countFile(c_backupfile, true);
			changeTable.addNewFile(c_backupfile, dirIdx);
			return;
		}
		if (c_backupfile.isDir())
		{
			c_backupfile.setUploadType(UploadType.NEW_DIR);
			statistics.countFile(c_backupfile, true);
			changeTable.addNewFile(c_backupfile, dirIdx);
			return;
		}
		boolean isVmdkFile = false;
		if ("VMware Virtualization".equals(backupSetProfile.getType()))
		{
			String name1 = NameDecoder.getFileName(c_backupfile.getFullPath());
			if (name1 != null)
			{
				isVmdkFile = VDDK_FILE_PATTERN.matcher(name1).matches();
			}
		}
		if (!isVmdkFile && this.deltaEnabled && !BackupFileLocal.isEFSFile(c_backupfile.getFileSystemObjectType()))
		{
			long lFileSize = c_backupfile.getFileSize();
			// Both bounds are strict: with minDeltaSize 1024, a 1024-byte file fails and a
			// 1025-byte file passes. With minDeltaSize 0, an empty file still fails.
			boolean bPassFileSizeThreshold = lFileSize > this.minDeltaSize && lFileSize > 0;
			if (bPassFileSizeThreshold)
			{
				if (!this.checksumEnabled)
				{
					if (!deltaNotEnabledWarned)
					{
						String sSource = this.resources.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
						this.event.fireLogWarnEvent(sSource);
						deltaNotEnabledWarned = true;
					}
				}
				else
				{
					File checksumFile = BackupSetType.getChecksumFile(c_backupfile.getName(), localCopy, checksumDir);
					c_backupfile.setChecksumPath(checksumFile.getAbsolutePath());
				}
			}
		}
		c_backupfile.setUploadType(UploadType.NEW_FILE);
		this.statistics.countFile(c_backupfile, true);
		this.changeTable.addNewFile(c_backupfile, dirIdx);
	}

	/**
	 * The entry is counted once as a modified full file ("F", MODIFIED_FILE). When
	 * isDeltaCandidate accepts it, a second clone marked GENERATE_DELTA goes to the delta table
	 * instead, and its size is added to the pending delta total. Otherwise the modified clone is
	 * queued as it is.
	 */
	public void addFileWithDelta(BackupFileLocal backupfile, ArrayList dirIdx)
	{
		BackupFileLocal c_backupfile = backupfile.clone();
		c_backupfile.setType("F");
		c_backupfile.setUploadType(UploadType.MODIFIED_FILE);
		this.statistics.countFile(c_backupfile, true);
		if (debug)
		{
			
			System.out.println(new StringBuffer("[RequestGenerator] Delta enable? ").append(this.deltaEnabled).toString());
		}
		
		boolean isVmdkFile = false;
		if ("VMware Virtualization".equals(this.backupSetProfile.getType()))
		{
			String name1 = NameDecoder.getFileName(c_backupfile.getFullPath());
			if (name1 != null)
			{
				isVmdkFile = VDDK_FILE_PATTERN.matcher(name1).matches();
			}
		}
		if (!isVmdkFile)
		{		
			boolean bDelta = isDeltaCandidate(c_backupfile);
			if (bDelta)
			{
				// Made after isDeltaCandidate has set the checksum path on c_backupfile.
				BackupFileLocal c_backupfile2 = c_backupfile.clone();
				c_backupfile2.setUploadType(UploadType.GENERATE_DELTA);
				this.statistics.addPendingDeltaSize(c_backupfile2.getFileSize());
				this.changeTable.addDeltaFile(c_backupfile2, dirIdx);
				return;
			}
		}
		this.changeTable.addModifiedFile(c_backupfile, dirIdx);
	}

	/**
	 * Has side effects as well as the answer: it may log the once-only warning and the max-delta
	 * message. Once the size check passes it sets the checksum path, even when it then returns
	 * false for a full backup ("F").
	 */
	public final boolean isDeltaCandidate(BackupFileLocal backupfile)
	{
		if (this.deltaEnabled && !BackupFileLocal.isEFSFile(backupfile.getFileSystemObjectType()))
		{
			if (!this.checksumEnabled)
			{
				if (!this.deltaNotEnabledWarned)
				{
					String sSource = this.resources.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
					this.event.fireLogWarnEvent(sSource);
					this.deltaNotEnabledWarned = true;
				}
				return false;
			}
			long lFileSize = backupfile.getFileSize();
			boolean bPassFileSizeThreshold = lFileSize > this.minDeltaSize && lFileSize > 0;
			if (debug)
			{
				System.out.println(new StringBuffer("[RequestGenerator] lFileSize=").append(lFileSize)
						.append(", lMinDeltaSize=").append(this.minDeltaSize)
						.append(", bPassFileSizeThreshold=").append(bPassFileSizeThreshold).toString());
			}
			if (bPassFileSizeThreshold)
			{
				File checksumFile = BackupSetType.getChecksumFile(backupfile.getName(), localCopy, checksumDir);
				backupfile.setChecksumPath(checksumFile.getAbsolutePath());
				if ("F".equals(this.backupType))
				{
					return false;
				}
				// -1 means no limit. With a limit of 5, an entry that already has 5 deltas is
				// refused and logged, while one with 4 is accepted.
				boolean bExceedDeltaThreshold = backupfile.getNumOfDeltaMade() >= this.backupSetProfile.getDeltaSettings().getMaxDeltaCount() &&
				this.backupSetProfile.getDeltaSettings().getMaxDeltaCount() != -1;
				if (bExceedDeltaThreshold)
				{
					String message = this.resources.getMessage("BS_DELTA_BLOCK_EXCEEDED_MAX_DELTA", new Object[] { backupfile.getFullPath(), Integer.toString(this.backupSetProfile.getDeltaSettings().getMaxDeltaCount()) });
					this.event.fireLogInfoEvent(message);
					this.event.fireLogServerInfoEvent(message);
					return false;
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * The order of checks matters: a link to a directory is tested before a plain link, and links
	 * before directories, so each entry gets the most specific deleted type.
	 */
	public void addFileSystemObject(BackupFileLocal backupfile, ArrayList dirIdx)
	{
		backupfile = backupfile.clone();
		if (backupfile.isFileSystemObjectToDir())
		{
			backupfile.setUploadType(UploadType.DELETED_LINK_TO_DIR);
		}
		else if (backupfile.isFileSystemObject())
		{
			backupfile.setUploadType(UploadType.DELETED_LINK);
		}
		else if (backupfile.isDir())
		{
			backupfile.setUploadType(UploadType.DELETED_DIR);
		}
		else
		{
			backupfile.setUploadType(UploadType.DELETED_FILE);
		}
		this.changeTable.addDeletedFile(backupfile, dirIdx);
		this.statistics.countFile(backupfile, true);
	}

	/**
	 * Used by processMovedFiles to queue the merged entry of a new and deleted pair.
	 */
	public void addCopyFile(BackupFileLocal backupfile, ArrayList dirIdx)
	{
		BackupFileLocal c_backupfile = backupfile.clone();
		c_backupfile.setUploadType(UploadType.COPIED_FILE);
		this.changeTable.addCopyFile(c_backupfile, dirIdx);
		this.statistics.countFile(c_backupfile, true);
	}

	public final void addUpdateFile(BackupFileLocal backupfile, ArrayList dirIdx)
	{
		BackupFileLocal c_backupfile = backupfile.clone();
		c_backupfile.setUploadType(UploadType.UPDATED_FILE);
		this.changeTable.addUpdateFile(c_backupfile, dirIdx);
		this.statistics.countFile(c_backupfile, true);
	}

	public final void addUpdatePermission(BackupFileLocal backupfile, ArrayList dirIdx)
	{
		BackupFileLocal c_backupfile = backupfile.clone();
		c_backupfile.setUploadType(UploadType.UPDATED_PERMISSION);
		this.changeTable.addUpdatePermission(c_backupfile, dirIdx);
		this.statistics.countFile(c_backupfile, true);
	}

	/**
	 * Stops the pools before saving, so the saved table is not changed by running tasks.
	 */
	public final void stopAndSaveTable()
	{
		this.shutdown();
		this.changeTable.save();
	}

	/**
	 * The request pool is not counted here; isDone() adds that check. The delta pool is counted
	 * because its tasks can still add entries.
	 */
	public final boolean isIdle()
	{
		if (this.stopped)
		{
			return true;
		}
		if (!(deltaPool.getActiveCount() > 0) && this.changeTable.isEmpty())
		{
			return true;
		}
		return false;
	}

	protected final void markTerminating()
	{
		this.terminating = true;
	}

	/**
	 * Puts every entry in the table back as PENDING_FILE.
	 */
	protected final void markFilesForReupload()
	{
		changeTable.markAll(UploadType.PENDING_FILE);
	}

	/**
	 * Marks every entry in the table MODIFIED_FILE.
	 */
	protected final void markFilesForDelete()
	{
		changeTable.markAll(UploadType.MODIFIED_FILE);
	}

	/**
	 * Each getter loads its class on first use and keeps it in a static field. loadClass turns a
	 * missing class into NoClassDefFoundError.
	 */
	public Class getFirstCachedClass()
	{
		if (firstCachedClass == null)
			return firstCachedClass = loadClass("com.alrero.backupcmd.NewFileRequest");
		else
			return firstCachedClass;
	}

	public Class getSecondCachedClass()
	{
		if (secondCachedClass == null)
			return secondCachedClass = loadClass("com.alrero.backupcmd.UpdatedFileRequest");
		else
			return secondCachedClass;
	}

	public Class getThirdCachedClass()
	{
		if (thirdCachedClass == null)
			return thirdCachedClass = loadClass("com.alrero.backupcmd.DeletedFileRequest");
		else
			return thirdCachedClass;
	}

	public Class getFourthCachedClass()
	{
		if (fourthCachedClass == null)
			return fourthCachedClass = loadClass("com.alrero.backupcmd.CopyFileRequest");
		else
			return fourthCachedClass;
	}

	/**
	 * Unlike the other getters this one is static; it shares the same static cache.
	 */
	public static Class getFifthCachedClass()
	{
		if (fifthCachedClass == null)
			return fifthCachedClass = loadClass("com.alrero.backupcmd.UpdatePermissionRequest");
		else
			return fifthCachedClass;
	}

	public Class getSixthCachedClass()
	{
		if (sixthCachedClass == null)
			return sixthCachedClass = loadClass("com.alrero.backupcmd.MovedFileRequest");
		else
			return sixthCachedClass;
	}

	public Class getSeventhCachedClass()
	{
		if (seventhCachedClass == null)
			return seventhCachedClass = loadClass("com.alrero.backupcmd.UpdateHeaderRequest");
		else
			return seventhCachedClass;
	}

	public final BackupSetEvent getBackupSetEvent()
	{
		return this.event;
	}

	/**
	 * Each total is logged as an empty-path backup event followed by an info message. The
	 * permission line appears only when permissions are uploaded or resourceMode is on, and
	 * resourceMode picks the resource wording. A null statement stops after the log lines.
	 */
	public void logBackupTotals(BackupStatsStatement stmtIUBS)
	{
		String sSource = this.resources.getMessage("BS_NEW_FILE_TOTAL", new Integer(this.statistics.getFileUploadCount()));
		LogBackupEvent le = new LogBackupEvent();
		le.path = "";
		this.event.fireLogBackupEvent(le);
		this.event.fireLogInfoEvent(sSource);
		sSource = this.resources.getMessage("BS_NEW_DIRECTORY_TOTAL", new Integer(this.statistics.getDirUploadCount()));
		this.event.fireLogBackupEvent(le);
		this.event.fireLogInfoEvent(sSource);
		sSource = this.resources.getMessage("BS_NEW_LINK_TOTAL", new Integer(this.statistics.getFsoUploadCount()));
		this.event.fireLogBackupEvent(le);
		this.event.fireLogInfoEvent(sSource);
		sSource = this.resources.getMessage("BS_UPDATED_FILE_TOTAL", new Integer(this.statistics.getDeltaCount()));
		this.event.fireLogBackupEvent(le);
		this.event.fireLogInfoEvent(sSource);
		if (this.backupSetProfile.isUploadPermission() || AppConfig.resourceMode)
		{
			String tmpStr;
			if (AppConfig.resourceMode)
				tmpStr = "BS_UPDATE_RESOURCE_TOTAL";
			else
				tmpStr = "BS_UPDATE_PERMISSION_TOTAL";
			sSource = this.resources.getMessage(tmpStr, new Integer(this.statistics.getArchivedCount()));
			this.event.fireLogBackupEvent(le);
			this.event.fireLogInfoEvent(sSource);
		}
		sSource = this.resources.getMessage("BS_DELETED_FILE_TOTAL", new Integer(this.statistics.getCopyFileCount()));
		this.event.fireLogBackupEvent(le);
		this.event.fireLogInfoEvent(sSource);
		sSource = this.resources.getMessage("BS_DELETE_DIRECTORY_TOTAL", new Integer(this.statistics.getDirCopyCount()));
		this.event.fireLogBackupEvent(le);
		this.event.fireLogInfoEvent(sSource);
		sSource = this.resources.getMessage("BS_DELETED_LINK_TOTAL", new Integer(this.statistics.getFsoCopyCount()));
		this.event.fireLogBackupEvent(le);
		this.event.fireLogInfoEvent(sSource);
		sSource = this.resources.getMessage("BS_MOVED_FILE_TOTAL", new Integer(this.statistics.getVersionedCount()));
		this.event.fireLogBackupEvent(le);
		this.event.fireLogInfoEvent(sSource);
		sSource = this.resources.getMessage("BS_PROPERTIES_UPDATED_ITEM_TOTAL", new Integer(this.statistics.getMirroredCount()));
		this.event.fireLogBackupEvent(le);
		this.event.fireLogInfoEvent(sSource);
		if (stmtIUBS == null)
		{
			return;
		}

		try
		{
			// The record fields start empty and are filled from the profile and the destination.
			// Anything thrown while filling them or adding records is printed and swallowed, so
			// the totals already logged stand.
			String type = "";
			String method = "";
			String destType = "";
			String destIP = "";
			String destPort = "";

			String protocol = "";
			boolean isEncrypted = false;

			String jobType = "BACKUP";

			type = this.backupSetName;
			BackupSetType backupset = this.obcCore.getProfile().getBackupSet2(type);
			method = backupset.getBackupMethod();
			protocol = backupset.getType();
			// Any non-empty encryption key counts as encrypted, which picks the encrypted byte
			// counts for the NEW, UPD and total records.
			isEncrypted = !"".equals(backupset.getEncryptionKey());

			destType = this.destination.getTypeName();
			destIP = this.destination.getDestinationHost();
			destPort = this.destination.getDestinationPort();

			// uploaded record
			stmtIUBS.addRecord(type, method, protocol, this.sessionKey, "NEW", this.statistics.getFileUploadCount(), this.statistics.getFileBytes(isEncrypted), this.statistics.getFileBytes(false), destType, destIP, destPort);

			// updated record
			stmtIUBS.addRecord(type, method, protocol, this.sessionKey, "UPD", this.statistics.getDeltaCount(), this.statistics.getDeltaBytes(isEncrypted), this.statistics.getDeltaBytes(false), destType, destIP, destPort);
			// deleted record
			stmtIUBS.addRecord(type, method, protocol, this.sessionKey, "DEL", this.statistics.getCopyFileCount(), this.statistics.getCopyFileBytes(), this.statistics.getCopyFileBytes(), destType, destIP, destPort);
			stmtIUBS.addRecord(type, method, protocol, this.sessionKey, "MOV", this.statistics.getVersionedCount(), this.statistics.getVersionedBytes(), this.statistics.getVersionedBytes(), destType, destIP, destPort);
			stmtIUBS.addRecord(type, method, protocol, this.sessionKey, "UPD_PERM", this.statistics.getArchivedCount(), this.statistics.getArchivedBytes(), this.statistics.getArchivedBytes(), destType, destIP, destPort);

			// total
			stmtIUBS.addTotalRecord(type, method, protocol, this.sessionKey, destType, destIP, destPort, this.statistics.getTotalBytes(isEncrypted), this.statistics.getTotalBytes(isEncrypted), jobType);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Pairs each new file with a deleted file whose move key matches and turns the pair into one
	 * COPIED_FILE entry. It logs a start line first, and the finally block logs the completion
	 * line even when pairing throws.
	 */
	public final void processMovedFiles() throws BlockDBException
	{
		String sSource = this.resources.getMessage("BS_GETTING_MOVED_FILES_LIST");
		sSource = this.resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", sSource);
		LogBackupEvent le = new LogBackupEvent();
		le.path = "";
		this.event.fireLogBackupEvent(le);
		this.event.fireLogInfoEvent(sSource);
		this.event.fireLogLocalInfoEvent(sSource);
		try
		{
			if (FileUploader.debugMove)
			{
				DebugLog.startFileLogging("Move_Debug", 1024 * 1024 * 100, 1000);
				DebugLog.logDebugToFile("[RequestGenerator] [parseMove] start");
			}
			Iterator iterator;
			BackupFileChangeTable$CalculateMoveFileValue value;
			BlockDB targetDB;
			BlockDB sourceDB;
			BackupFileChangeTable$CalculateMoveFileValue targetValue;
			{
				sourceDB = this.changeTable.getNewFileMoveDB();
				iterator = sourceDB.iterator();
				targetDB = this.changeTable.getDeletedFileMoveDB();
				targetValue = null;
				// The smaller table is iterated and the other is probed: 3 new files against 10
				// deleted ones means 3 iterations with lookups in the deleted table.
				boolean flag = sourceDB.size() < targetDB.size();
				Iterator iWildcard = targetDB.iterator();

				// Iterate over the smaller table and look up matching entries in the other one
				for (int i = 0; flag ? iterator.hasNext() : iWildcard.hasNext(); i++)
				{
					value = null;
					targetValue = null;

					if (flag)
					{
						value = (BackupFileChangeTable$CalculateMoveFileValue) iterator.next();
						BackupFileChangeTable$CalculateMoveFileKey key1 = (BackupFileChangeTable$CalculateMoveFileKey) value.getKey();
						// The lookup uses a copy of the key with setIgnoreHashCode(true), so the
						// iterated record's own key stays unchanged.
						BackupFileChangeTable$CalculateMoveFileKey key2 = (BackupFileChangeTable$CalculateMoveFileKey) key1.copyKey();
						key2.setIgnoreHashCode(true);
						targetValue = (BackupFileChangeTable$CalculateMoveFileValue) targetDB.getFirst(key2);
						if (targetValue == null)
							continue;
					}
					else
					{
						targetValue = (BackupFileChangeTable$CalculateMoveFileValue) iWildcard.next();
						BackupFileChangeTable$CalculateMoveFileKey key1 = (BackupFileChangeTable$CalculateMoveFileKey) targetValue.getKey();
						BackupFileChangeTable$CalculateMoveFileKey key2 = (BackupFileChangeTable$CalculateMoveFileKey) key1.copyKey();
						key2.setIgnoreHashCode(true);
						value = (BackupFileChangeTable$CalculateMoveFileValue) sourceDB.getFirst(key2);
						if (value == null)
							continue;
					}
					ArrayList idxs = value.getDirIdx();

					BackupFileLocal sourceFile = this.changeTable.getFile(UploadType.NEW_FILE, idxs);
					// Pairs where either side only uploads a checksum are left as separate new and
					// deleted entries.
					if (!sourceFile.isUploadCheckSumOnly())
					{
						BackupFileLocal targetFile = this.changeTable.getFile(UploadType.DELETED_FILE, targetValue.getDirIdx());
						if (!targetFile.isUploadCheckSumOnly())
						{
							BackupFileLocal newFile = sourceFile.clone();
							newFile.setFilePath(targetFile.getFullPath());
							// countFile(..., false) takes both the new and the deleted entry back
							// out of the statistics; addCopyFile then counts the merged entry
							// once.
							this.statistics.countFile(newFile, false);
							this.statistics.countFile(targetFile, false);
							newFile.copyAttributes(targetFile);
							this.addCopyFile(newFile, idxs);
							this.changeTable.remove(newFile);
							this.changeTable.remove(targetFile);
							// The matched record is deleted from the table being probed, so no
							// later iteration can pair it again.
							if (flag)
							{
								targetDB.delete(targetValue);
							}
							else
							{
								sourceDB.delete(value);
							}
						}
					}
				}
			}
		}
		finally
		{
			if (FileUploader.debugMove)
			{
				DebugLog.logDebugToFile("[RequestGenerator] [parseMove] end");
			}
			sSource = this.resources.getMessage("BS_GENERAL_MSG", sSource, this.resources.getMessage("BS_COMPLETE"));
			le.path = "";
			this.event.fireLogBackupEvent(le);
			this.event.fireLogLocalInfoEvent(sSource);
			this.event.fireLogInfoEvent(sSource);
		}
	}

	/**
	 * Fetches the previous checksums for remotePath from the job named by oldBackupJob. The stream
	 * is returned wrapped in a DecodingInputStream. On any failure the raw stream is closed and an
	 * IOException with the DELTA_CHK_ERROR text and the original cause is thrown. Protected so
	 * subclasses can fetch checksums another way.
	 */
	protected InputStream openChecksumStream(String remotePath, String suffix, String oldBackupJob) throws IOException
	{
		InputStream input = null;
		GetChecksumRequest request = new GetChecksumRequest(this.userName, this.userDomain, this.backupSetName,
				"Current", remotePath, 1, this.obcCore, suffix, oldBackupJob);
		try
		{
			input = request.openStream();
			return new DecodingInputStream(input);
		}
		catch (Exception e2)
		{
			if (input != null)
				input.close();
			final IOException ioe = new IOException(this.resources.getMessage("DELTA_CHK_ERROR", e2.getMessage()));
			ioe.initCause(e2);
			throw ioe;
		}
	}

	/**
	 * Uses the run's backup type as the suffix and keeps the ratio limit.
	 */
	public final boolean generateDelta(BackupFileLocal backupfile) throws FileBackupException
	{
		return this.generateDeltaSafe(backupfile, this.backupType, false);
	}

	/**
	 * Returns true only after a delta has been written and the entry points at it. Suffix "F", a
	 * missing checksum stream, a cancel, an exceeded ratio or a corrupt emit return false, and
	 * most of these set type "F". A DeltaException is retried once; a size mismatch is rethrown
	 * after cleanup.
	 */
	private boolean generateDeltaFile(BackupFileLocal backupfile, String suffix, boolean ignoreRatio, String remotePath, String path, boolean retry) throws MSExMessageExpt, FileExpt, DeltaException, FileSizeMismatchException, IOException, InterruptedException
	{
		// A full backup needs no delta; the entry is marked "F" for a full upload.
		if ("F".equals(suffix))
		{
			backupfile.setType("F");
			return false;
		}
		String accessedFilePath = backupfile.getFilePath();
		final File fDelta = BackupSetType.getDeltaFile(backupfile.getName(), localCopy, checksumDir);
		String oldBackupJob = "";
		long updatedFileSize = backupfile.getFileSize();
		InputStream chkStream = null;
		final int deltaBlockSize = backupfile.getDeltaBlockSize();
		final File checksumFile = backupfile.getLocalChecksumFile();
		try
		{
			// An incremental ("I") compares against the last backup job; any other suffix compares
			// against the last full backup job.
			if ("I".equals(suffix))
				oldBackupJob = backupfile.getBackupJob();
			else
				oldBackupJob = backupfile.getFullBackupJob();

			//obtain the encrypt type of backup file
			backupfile.getCrypto();

			chkStream = openChecksumStream(remotePath, suffix, oldBackupJob);
		}
		catch (Exception e)
		{
			backupfile.setType("F");
			final String sSource = this.decorateLogMessage(this.resources.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM", path));
			statistics.addPendingDeltaSize(-updatedFileSize);
			TaggedLogEvent le = new TaggedLogEvent("gdt", sSource);
			this.event.fireLogInfoEvent(le);
		}
		if (chkStream == null)
		{
			backupfile.setType("F");	// changed to full backup
			return false;
		}
		try
		{
			String deltaMsg = null;
			if ("I".equals(suffix))
				deltaMsg = this.resources.getMessage("DELTA_INCREMENTAL");
			else
				deltaMsg = this.resources.getMessage("DELTA_DIFFERENTIAL");
			String genMsg = this.resources.getMessage("DELTA_GEN_DELTA_FILE", deltaMsg, oldBackupJob);

			String sSource = new StringBuffer().append(this.decorateLogMessage(genMsg)).append("(").append(remotePath).append(")").toString();
			LogBackupEvent le = new LogBackupEvent();
			le.path = path;
			this.event.fireLogBackupEvent(le);
			TaggedLogEvent le2 = new TaggedLogEvent("gdt", sSource);
			this.event.fireLogInfoEvent(le2);
			this.event.fireLogServerInfoEvent(sSource);

			if (checksumFile == null)
			{
				if (FileUploader.debugDelta)
					this.event.fireLogInfoEvent("[RequestGenerator] genDelta ChecksumFile=null");
			}
			// If the checksum directory cannot be created, the error is logged, the pending total
			// is reduced and no delta is made.
			File checksumDir = checksumFile.getParentFile();
			try
			{
				if (!checksumDir.exists())
					NameDecoder.mkdirs(checksumDir, true);
			}
			catch (Exception e)
			{
				final String reason = decorateLogMessage(e.getMessage());
				TaggedLogEvent brle = new TaggedLogEvent("gdt", this.resources.getMessage("DELTA_CHK_ERROR", reason));
				this.event.fireLogErrorEvent(brle);
				statistics.addPendingDeltaSize(-updatedFileSize);
				return false;
			}

			// For MAPI sets the message is exported to a file under tempDir/setName, and that
			// file's length replaces the entry's size for the ratio and progress.
			if ("Microsoft Exchange Mail (MAPI)".equals(backupSetProfile.getType()))
			{
				File backupTempFolder = new File(new StringBuffer().append(backupSetProfile.getTempDir()).append(File.separator).append(this.backupSetProfile.getName()).toString());
				if (!backupTempFolder.exists())
				{
					NameDecoder.mkdirs(backupTempFolder, true);
				}
				if (mapiManager != null)
				{
					String folderName = new File(backupfile.getFullPath()).getParent();
					String targetPath = backupTempFolder.getAbsolutePath();
					String mailTitle = new StringBuffer().append(Long.toString(System.currentTimeMillis())).append(Integer.toHexString(this.uploadStats.getId())).append("_upload").toString();
					accessedFilePath = mapiManager.saveToMessage(folderName, backupfile.getExMailId(), targetPath, mailTitle);
					updatedFileSize = new File(accessedFilePath).length();
				}
				else
				{
					throw new FileExpt("MAPIExMessageBackupManager is not created");
				}
			}

			boolean nativeMail = false;
			// The new checksums are written to the local checksum file while the delta is built.
			DataOutputStream deltaOut = new DataOutputStream(FileOutputs.open(checksumFile.getPath()));
			try
			{
				// For calculating the checksum of the file
				DeltaContext ctx = new DeltaContext(deltaBlockSize, deltaOut);

				// The flag passed to openInputStream is the EFS check, except in VMware sets,
				// where it is the entry's isLocalFile().
				nativeMail = BackupFileLocal.isEFSFile(backupfile.getFileSystemObjectType());

				if ("VMware Virtualization".equals(backupSetProfile.getType()))
				{
					nativeMail = backupfile.isLocalFile();
				}

				int deltaRatio = this.backupSetProfile.getDeltaSettings().getMaxDeltaRatio();
				// For example, a 200,000-byte file with a ratio of 50 allows at most 100,000 delta
				// bytes. A ratio of -1, or ignoreRatio, allows any size.
				long lMaxDeltaSize = (ignoreRatio || (deltaRatio == -1)) ? Long.MAX_VALUE : (updatedFileSize * deltaRatio) / 100L;
				int rollingUnit = this.getRollingUnit(accessedFilePath);

				if (FileUploader.debugDelta)
				{
					this.event.fireLogInfoEvent(new StringBuffer("[RequestGenerator] genDelta sFilePath=").append(accessedFilePath).append(" lUpdatedFileSize ").append(updatedFileSize).append(" sDisplayPath=").append(path).append(" fDelta =").append(fDelta.getAbsolutePath()).append(" iRollingUnit=").append(rollingUnit).append(" lMaxDeltaSize=").append(lMaxDeltaSize).toString());
				}

				DeltaFileGenerator dfg;
				// FILE sets pass -1 as the expected size; other types pass the known size.
				if ("FILE".equals(backupSetProfile.getType()))
				{
					dfg = new DeltaFileGenerator(ctx, this.progressReporter, accessedFilePath, -1L, path, fDelta, chkStream, null, rollingUnit, lMaxDeltaSize);
				}
				else
				{
					dfg = new DeltaFileGenerator(ctx, this.progressReporter, accessedFilePath, updatedFileSize, path, fDelta, chkStream, null, rollingUnit, lMaxDeltaSize);
				}

				this.deltaEvent = new DeltaLogEvent();
				new StringBuffer("[").append(deltaMsg).append("]");
				// Progress counters are reset per file before the delta event is fired; the static
				// accessors expose them.
				deltaBytesDone = 0;
				deltaFileSize = updatedFileSize;
				this.event.fireLogDeltaEvent(this.deltaEvent);
				try
				{
					// The old checksums must be loaded before generate() reads the new data; the
					// checksum stream is closed as soon as they are in.
					dfg.loadChecksums();
				}
				finally
				{
					chkStream.close();
				}

				InputStream dataStream = null;
				dataStream = backupSetProfile.openInputStream(accessedFilePath, nativeMail, this.mailHelper, null, "");
				try
				{
					// The opened data stream is wrapped before generate() reads it.
					dataStream = InputStreamWrapper.wrap(dataStream);
					dfg.generate(dataStream);
				}
				finally
				{
					dataStream.close();
				}
			}
			finally
			{
				deltaOut.close();
			}
		}
		catch (DeltaException de)
		{
			// One retry only: partial output is deleted, bytes done are taken off the statistics,
			// the method waits 60 seconds and calls itself with retry false, so a second
			// DeltaException goes to the caller.
			if (retry)
			{
				int wait = 60;
				// Clean up the .chk & fDelta
				if (NameDecoder.exists(fDelta))
					NameDecoder.delete(fDelta);
				if (NameDecoder.exists(checksumFile))
					NameDecoder.delete(checksumFile);
				statistics.addDeltaBytesDone(-deltaBytesDone);

				String msg = this.resources.getMessage("DELTA_RETRY_GET_CHECKSUM", path, new Long(wait));
				final TaggedLogEvent retryBrle = new TaggedLogEvent("gdt", msg);
				this.event.fireLogInfoEvent(retryBrle);
				final LogBackupEvent retryFle = new LogBackupEvent();
				retryFle.path = "";
				this.event.fireLogBackupEvent(retryFle);
				this.sleeper.sleep(wait * 1000L);

				return generateDeltaFile(backupfile, suffix, ignoreRatio, remotePath, path, false);
			}
			throw de;
		}
		catch (DeltaCancelledException de)
		{
			// A cancel undoes the progress and pending totals and deletes the partial files, but
			// leaves the entry's type unchanged.
			statistics.addDeltaBytesDone(-deltaBytesDone);
			statistics.addPendingDeltaSize(-updatedFileSize);
			if (NameDecoder.exists(fDelta))
			{
				NameDecoder.delete(fDelta);
			}
			if (NameDecoder.exists(checksumFile))
			{
				NameDecoder.delete(checksumFile);
			}
			return false;
		}
		catch (DeltaRatioExceededException ae)
		{
			// The delta grew past lMaxDeltaSize: the entry becomes a full upload and the partial
			// files are deleted.
			statistics.addDeltaBytesDone(-deltaBytesDone);
			statistics.addPendingDeltaSize(-updatedFileSize);
			String reason = this.resources.getMessage("BS_DELTA_BLOCK_OVER_RATIO", new Object[] { path, Integer.toString(this.backupSetProfile.getDeltaSettings().getMaxDeltaRatio()) });
			reason = this.decorateLogMessage(reason);
			TaggedLogEvent brle = new TaggedLogEvent("gdt", reason);
			this.event.fireLogInfoEvent(brle);
			this.event.fireLogServerInfoEvent(reason);
			backupfile.setType("F");	// changed to full backup
			if (NameDecoder.exists(fDelta))
				NameDecoder.delete(fDelta);
			if (NameDecoder.exists(checksumFile))
				NameDecoder.delete(checksumFile);
			return false;
		}
		catch (FileSizeMismatchException sce)
		{
			// Extra clean up
			statistics.addDeltaBytesDone(-deltaBytesDone);
			// After cleanup the mismatch is rethrown, and generateDeltaSafe turns it into a
			// FileBackupException.
			statistics.addPendingDeltaSize(-updatedFileSize);
			if (FileUploader.debugDelta)
				this.event.fireLogInfoEvent(new StringBuffer("[RequestGenerator] genDelta Error").append(remotePath).append(" Reason=").append(sce.getMessage()).toString());
			if (NameDecoder.exists(fDelta))
				NameDecoder.delete(fDelta);
			if (NameDecoder.exists(checksumFile))
				NameDecoder.delete(checksumFile);
			onDeltaFailure();
			throw sce;
		}
		catch (EmitException ee)
		{
			// A failure while writing the delta is logged as corrupt, onDeltaFailure is called and
			// the caller gets false.
			statistics.addDeltaBytesDone(-deltaBytesDone);
			statistics.addPendingDeltaSize(-updatedFileSize);
			final String msg = resources.getMessage("DS_DELTA_CORRUPT", path);
			final String reason = decorateLogMessage(new StringBuffer().append(msg).append(ExceptionUtil.format(ee)).toString());
			final TaggedLogEvent be = new TaggedLogEvent("gdt", reason);
			this.event.fireLogInfoEvent(be);
			this.event.fireLogServerInfoEvent(reason);
			if (FileUploader.debugDelta)
				this.event.fireLogInfoEvent(new StringBuffer("[RequestGenerator] genDelta Error").append(remotePath).append(" Reason=").append(ee.getMessage()).toString());
			if (NameDecoder.exists(fDelta))
				NameDecoder.delete(fDelta);
			if (NameDecoder.exists(checksumFile))
				NameDecoder.delete(checksumFile);
			onDeltaFailure();
			return false;
		}
		finally
		{
			chkStream.close();
		}

		final long deltaSize = fDelta.length();
		// Integer percentage: a 30,000-byte delta of a 200,000-byte file gives 15.
		final long deltaPercentage = deltaSize * 100L / updatedFileSize;
		String sSummary = this.resources.getMessage("DB_DELTA_GENERATE_SUMMARY", new Object[] { SizeFormatter.format(deltaSize), SizeFormatter.format(updatedFileSize), Long.toString(deltaPercentage) });

		sSummary = decorateLogMessage(new StringBuffer().append(sSummary).append(" (").append(path).append(")").toString());

		TaggedLogEvent le3 = new TaggedLogEvent("gdt", sSummary);

		this.event.fireLogInfoEvent(le3);
		this.event.fireLogServerInfoEvent(sSummary);

		// From here the entry is uploaded as the delta: type is the suffix, file and size are the
		// delta file's, and fullBackupJob names the job the delta is based on.
		backupfile.setType(suffix);
		backupfile.setFile(fDelta);
		backupfile.setFileSize(fDelta.length());
		backupfile.setFullBackupJob(oldBackupJob);

		return true;
	}

	/**
	 * For MAPI sets, logs show the mail's display path instead of the raw path. A size mismatch is
	 * logged as an error and rethrown as FileBackupException; any other exception is logged as
	 * corrupt, calls onDeltaFailure and gives false. Every attempt ends by firing a new
	 * DeltaLogEvent.
	 */
	private boolean generateDeltaSafe(BackupFileLocal file, String suffix, boolean ignoreDeltaRatio) throws FileBackupException
	{
		final String sFilePath = file.getFullPath();
		String path = sFilePath;
		if ("Microsoft Exchange Mail (MAPI)".equals(this.backupSetProfile.getType()))
		{
			path = MAPINodes.getDisplayPath(sFilePath, file.getExMailSubject(), backupSetProfile.getExchangeSettings(), mapiManager);
		}
		try
		{
			return generateDeltaFile(file, suffix, ignoreDeltaRatio, sFilePath, path, true);
		}
		catch (FileSizeMismatchException ste)
		{
			final String re = this.resources.getMessage("BS_RETRIEVED_FILE_SIZE_INCORRECT", sFilePath, new Long(ste.getExpectedSize()), new Long(ste.getActualSize()));
			this.event.fireLogErrorEvent(re);
			this.event.fireLogServerErrorEvent(re);
			throw new FileBackupException(ste.getMessage());
		}
		catch (Exception e)
		{
			final String msg = resources.getMessage("DS_DELTA_CORRUPT", path);
			final String reason = decorateLogMessage(new StringBuffer().append(msg).append(ExceptionUtil.format(e)).toString());
			final TaggedLogEvent be = new TaggedLogEvent("gdt", reason);
			this.event.fireLogInfoEvent(be);
			this.event.fireLogServerInfoEvent(reason);
			if (FileUploader.debugDelta)
				this.event.fireLogInfoEvent(new StringBuffer("[RequestGenerator] genDelta Error").append(sFilePath).append(" Reason=").append(e.getMessage()).toString());
			onDeltaFailure();
			return false;
		}
		finally
		{
			this.deltaEvent = new DeltaLogEvent();
			this.event.fireLogDeltaEvent(this.deltaEvent);
		}
	}

	public final ProgressReporter getStatistics()
	{
		return this.statistics;
	}

	/**
	 * Done means isIdle() holds and no request task is active; run() exits on this once
	 * terminating is set.
	 */
	public final boolean isDone()
	{
		if (this.isIdle() && requestPool.getActiveCount() == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Synchronized and guarded by stopped, so a second call, from abort(), close() or run()'s
	 * finally block, does nothing.
	 */
	public final synchronized void shutdown()
	{
		if (this.stopped)
		{
			return;
		}
		this.stopped = true;
		requestPool.shutdown(true);
		this.deltaPool.shutdown(true);
		ResourceCleaner.cleanUp();
		this.progressReporter.setFileName("");
	}

	protected int getRollingUnit(String file)
	{
		// by default we turn off the rolling rsync algorithm.
		return -1;
	}

	/**
	 * "a.tar.gz" gives "gz", "README" gives "" and "name." gives "".
	 */
	protected static String getFileExtension(String filename)
	{
		final int i = filename.lastIndexOf(".");
		if (i == -1)
		{
			return "";
		}
		return filename.substring(i + 1);
	}

	/**
	 * For a local copy the message is prefixed with the BS_LOCAL_COPY text through BS_GENERAL_MSG;
	 * otherwise it is returned unchanged.
	 */
	protected final String decorateLogMessage(String source)
	{
		if (this.localCopy)
		{
			String localCopy = this.resources.getMessage("BS_LOCAL_COPY");
			return this.resources.getMessage("BS_GENERAL_MSG", localCopy, source);
		}
		else
		{
			return source;
		}
	}

	/**
	 * Header and display-name updates go in as pending entries.
	 */
	public final void addHeaderUpdate(BackupFileLocal backupfile, ArrayList dirIdx)
	{
		BackupFileLocal c_backupfile = backupfile.clone();
		c_backupfile.setUploadType(UploadType.PENDING_FILE);
		this.changeTable.addPendingFile(c_backupfile, dirIdx);
	}

	/**
	 * Synchronized; the clone goes to the modified table with whatever upload type it already
	 * carries.
	 */
	public final synchronized void addFileToTable(BackupFileLocal backupfile, ArrayList dirIdx)
	{
		BackupFileLocal file = backupfile.clone();
		this.changeTable.addModifiedFile(file, dirIdx);
	}

	/**
	 * While isPaused(false) is true the task is not submitted at all rather than held back.
	 */
	private void submitTask(ConcurrencyManager pool, AbstractBackupRequestTask task, String taskDescription)
	{
		if (!this.isPaused(false))
		{
			pool.submit(task, taskDescription);
		}
	}

	/**
	 * Never paused here; run() asks with true and submitTask with false, so a subclass can tell
	 * the two calls apart.
	 */
	protected boolean isPaused(boolean isPause)
	{
		return false;
	}

	public void onBackupStart()
	{
	}

	/**
	 * Hook called after a corrupt delta or a size mismatch; it does nothing here.
	 */
	public void onDeltaFailure()
	{
	}

	private static Class firstCachedClass;
	private static Class secondCachedClass;
	private static Class thirdCachedClass;
	private static Class fourthCachedClass;
	private static Class fifthCachedClass;
	private static Class sixthCachedClass;
	private static Class seventhCachedClass;

	/**
	 * Class.forName failures become NoClassDefFoundError with the ClassNotFoundException as cause,
	 * so the getters need no checked exception.
	 */
	private static Class loadClass(final String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
		}
	}

	/**
	 * Static accessors for another class in this package; setDeltaBytesDone returns the value it
	 * stored.
	 */
	static long getDeltaFileSize(final RequestGenerator generator)
	{
		return generator.deltaFileSize;
	}

	static long getDeltaBytesDone(final RequestGenerator generator)
	{
		return generator.deltaBytesDone;
	}

	static long setDeltaBytesDone(final RequestGenerator generator, final long value)
	{
		return generator.deltaBytesDone = value;
	}
}
