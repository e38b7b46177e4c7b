/*
 * Drives one destination's backup of VSS-writer data through an inner Job, a BackupFileCmd whose
 * hooks call back into this command. run checks the backup type, starts an optional running
 * status, runs the job, and always finishes the status. The job's initHandler calls openDatabases,
 * which shares one IVSSBasic among the job's destinations through the BackupJobConfig. The
 * subclass then resets its state, collects entries, checks and logs the databases, and builds the
 * processor. The job's cleanup runs the file command's cleanup and then always releases the
 * database; cancellation and the result are read from the job.
 */
package com.alrero.backup;

import com.alrero.backupcmd.JobStatus;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackup;
import com.ixdaria.obc.core.bset.file.FileBackupSettings;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The base of a backup command of an application whose data a VSS writer hands over (Exchange
 * Server), to one destination. Its job is the file command's (licence and destination checks, the
 * destination's index, the change file and upload, the job's end and clean-up); in its backup step
 * the subclass lists the writer's components as entries by parent path (collectBackupFiles), its
 * collector hands them over, and the change file keeps to the backup type. All destinations of a
 * job share one writer session (through the job's shared data).
 */
abstract class BackupCmd
{
	/** The entries a first run of the backup step collected, reused when the step runs again (a retry). */
	protected static final class BackupState
	{
		/**
		 * Both maps start empty, so isEmpty is true until a run has stored entries. The setters
		 * replace the maps themselves rather than filling them.
		 */
		private HashMap savedFiles = new HashMap();
		private HashMap savedNodes = new HashMap();

		public boolean isEmpty() { return savedFiles.isEmpty() && savedNodes.isEmpty(); }

		public HashMap getSavedFiles() { return savedFiles; }

		public HashMap getSavedNodes() { return savedNodes; }

		public void setSavedFiles(HashMap files) { savedFiles = files; }

		public void setSavedNodes(HashMap nodes) { savedNodes = nodes; }
	}

	/** The running status of the job of the set (its IPC status file in the home's ipc folder). */
	protected static final class RunningStatus
	{
		private final com.alrero.backupcmd.RunningStatus status;

		public RunningStatus(ProjectInfo project, String key, BackupSetEvent event)
		{
			// ProjectInfo resolves the project's canonical home to a folder, and the status is
			// created in that folder under key.
			status = new com.alrero.backupcmd.RunningStatus(ProjectInfo.resolveFolder(project.getCanonicalHome()).getPath(), key, null);
		}

		public static String createKey(String type, String name, String status)
		{
			return com.alrero.backupcmd.RunningStatus.getStatusName(type, name, status);
		}

		void start() { status.start(); }

		void finish() { status.finish(); }
	}

	protected static final ObcRes res = ProjectInfo.getResources();
	/** Where the writer's events go. */
	protected final VSSDatabaseEvent backupEvent = new VSSDatabaseEvent();
	protected final BackupSet backupSet;
	protected final BackupSetType backupOptions;
	protected final ProjectInfo projectContext;
	protected final BackupSetEvent eventManager;
	protected final String backupType;
	protected final BackupJobConfig jobConfig;
	protected final AbstractDestination destination;
	/** The job, named by its start time. */
	protected final String options;
	protected final String tempDir;
	protected final FileBackupSettings filter = new FileBackupSettings(false);
	protected final BackupState backupState = new BackupState();
	protected FileBackup fileBackup;
	protected RunningStatus runningStatus;
	final Job job;

	protected BackupCmd(BackupSet bset, String logPath, String backupType, BackupSetEvent event, String jobId, BackupJobConfig config,
		AbstractDestination destination) throws IOException
	{
		this.backupSet = bset;
		this.backupOptions = (BackupSetType) bset;
		this.projectContext = bset.getProjectInfo();
		this.eventManager = event;
		this.backupType = backupType;
		this.jobConfig = config;
		this.destination = destination;
		this.options = jobId;
		// The job is built before tempDir is read, because the temporary folder is taken from the
		// job's tempFolder.
		this.job = new Job(bset, logPath, backupType, event, jobId, config, destination);
		this.tempDir = job.tempFolder;
	}

	/** The destination's job: the file command's steps, with the collected entries as its sources. */
	final class Job extends BackupFileCmd
	{
		Job(BackupSet bset, String logPath, String backupType, BackupSetEvent event, String jobId, BackupJobConfig config,
			AbstractDestination destination) throws IOException
		{
			super(bset, logPath, backupType, event, jobId, config, destination);
		}

		protected void startBackup(String type)
		{
			if (isCancelled())
			{
				// A job cancelled by this point records ERROR and never enters the file command's
				// backup.
				synchronized (resultHolder) { resultHolder.result = JobStatus.ERROR; }
				return;
			}
			super.startBackup(type);
		}

		/** The writer's entries of the selected databases and the file handler that keeps or drops their files. */
		protected void initHandler(boolean isMultiThread)
		{
			// fileBackup is read only after openDatabases returns, so the job uses whatever the
			// subclass has assigned by then.
			openDatabases(isMultiThread);
			fileHandler = fileBackup;
		}

		protected BackupFileCollector createTask()
		{
			return createFileCollector();
		}

		public void cleanup()
		{
			try
			{
				// The finally makes the database release run even when the file command's cleanup
				// throws.
				super.cleanup();
			}
			finally
			{
				BackupCmd.this.cleanup();
			}
		}
	}

	protected abstract void checkBackupType();

	protected abstract ArrayList createFileList(BackupSet backupSet);

	protected abstract void resetState();

	protected abstract void releaseDatabase();

	protected abstract void createBackupProcessor(boolean isFileList);

	protected abstract BackupFileCollector createFileCollector();

	protected abstract void logDatabaseInfo();

	protected abstract void setVssBasic(IVSSBasic vssBasic);

	protected abstract IVSSBasic getVssBasic();

	/** The running status of the job; none by default. */
	protected void initRunningStatus()
	{
		// Subclasses that report a status assign runningStatus here; leaving it null makes run
		// skip both start and finish.
		runningStatus = null;
	}

	/** Lists the components and their files as entries by parent path; the subclass does. */
	protected void collectBackupFiles()
	{
	}

	/** Reports on the selected databases before their backup; the subclass does. */
	protected void checkDatabases(ArrayList list)
	{
	}

	/** The backup is over: the handler lets its database go. */
	protected void cleanup()
	{
		releaseDatabase();
	}

	/** The job's log lines of the writer's events. */
	final void logInfo(Object message)
	{
		eventManager.fireLogInfoEvent(message);
	}

	final void logWarn(Object message)
	{
		eventManager.fireLogWarnEvent(message);
	}

	final void logError(Object message)
	{
		eventManager.fireLogErrorEvent(message);
	}

	protected final boolean isCancelled()
	{
		return job.isCancelled();
	}

	public final void stop()
	{
		job.stop();
	}

	public final JobStatus getResult()
	{
		return job.getResult();
	}

	/** Checks the backup type and runs the destination's job, the set's running status kept meanwhile. */
	public void run()
	{
		// The type is checked before any status starts, so if the check throws, no running status
		// is opened.
		checkBackupType();
		initRunningStatus();
		if (runningStatus != null)
			runningStatus.start();
		try
		{
			job.run();
		}
		finally
		{
			// finish runs even when the job throws, which closes the status that start opened.
			if (runningStatus != null)
				runningStatus.finish();
		}
	}

	/**
	 * Before the backup step (the file command's, which uploads the collector's entries): the
	 * writer session of the job, the entries of the selected databases and the checks on them.
	 */
	final void openDatabases(boolean isFileList)
	{
		// Holding the shared config's lock lets the first destination publish its session and the
		// others adopt it, rather than each publishing its own.
		synchronized (jobConfig)
		{
			Object shared = jobConfig.getSharedData();
			// Example: with destinations A and B, A finds no IVSSBasic and stores its own; B then
			// finds that session, and setVssBasic makes B use it.
			if (shared instanceof IVSSBasic)
				setVssBasic((IVSSBasic) shared);
			else
				jobConfig.setSharedData(getVssBasic());
		}
		// The temp folder is made before the subclass steps that follow.
		new File(tempDir).mkdirs();
		// Reset comes first so a rerun starts from cleared state. The processor is built only
		// after the databases have been checked and logged.
		resetState();
		collectBackupFiles();
		checkDatabases(createFileList(backupSet));
		logDatabaseInfo();
		createBackupProcessor(isFileList);
	}

	/** The entry of a file the command adds itself (the writer's descriptions), backed up under path. */
	protected final BackupFileLocal createFileEntry(File file, String path)
	{
		// The length is read once and used for both size fields and the size string, so they
		// agree. lastModified goes in as a string of milliseconds since the epoch.
		long size = file.length();
		return new BackupFileLocal("F", "", path, Long.toString(file.lastModified()), -1L, "", false, "", size, size, "", -1, -1, "", "", "",
			"", "", "", "", "", "", Long.toString(size), "", file.getName(), file.getAbsolutePath(), "");
	}

	/** The parent of a path of the selection tree; null at the top. */
	protected static String getParentPath(String path)
	{
		String parent = FileUtil.getParent(path);
		// A null or an empty parent from FileUtil both come back as null, so callers need to test
		// for null only.
		return parent == null || parent.length() == 0 ? null : parent;
	}
}
