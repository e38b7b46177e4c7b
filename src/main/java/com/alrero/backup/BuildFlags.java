/*
 * Runs one backup of a set to one destination as a fixed series of overridable steps, with the
 * subclasses filling in the abstract ones. The outcome lives in resultHolder and is always read or
 * written under its monitor. An error, a failed destination check or a cancel writes ERROR
 * outright. completeBackup and endBackup only fill in a result when none is set yet, so an earlier
 * ERROR always stands. stop() may come from another thread: it only raises a volatile flag, which
 * startBackup checks before it backs anything up.
 */
package com.alrero.backup;

import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.DefaultFileQueue;
import com.alrero.backupcmd.FileUploadRequest;
import com.alrero.backupcmd.UploadRequest;
import com.alrero.backupcmd.UploadResult;
import com.ixdaria.ani.util.NativeFile;
import com.alrero.backupcmd.JobStatus;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.CloudBackupGenerator;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.FileBackupEngine;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;
import java.util.ArrayList;

/**
 * The base of a backup command of one backup set to one destination: run() takes the job through
 * its steps (prepare, the destination check, init, the backup-time check, the session, the
 * destination's index, the engine that backs the set up, the space free-up, the end of the backup
 * and the clean-up) and keeps its result. The subclasses decide each step for their kind of set and for the
 * destinations of a job that run side by side.
 */
public abstract class BuildFlags
{
	/** The outcome of the run, read and set under its own monitor. */
	public static final class Result
	{
		/**
		 * Null until the run settles it; run's catch and a cancelled startBackup set ERROR, the
		 * other writers fill it only while it is still null.
		 */
		public JobStatus result;
	}

	protected final BackupSet backupSet;
	protected final ProjectInfo projectContext;
	protected final BackupSetEvent eventManager;
	protected final String logPath;
	/**
	 * Set from the constructor's backupType argument and final, while backupType itself may be
	 * changed by a subclass.
	 */
	protected final String jobName;
	/**
	 * Passed to startBackup by run; per the constructor's doc, "" asks for the set's default kind.
	 */
	protected String backupType;
	/**
	 * Holds the constructor's jobId; verifyBackupTime requires it to be non-empty and startSession
	 * fires the start event with it.
	 */
	protected final String profileUrl;
	/** The job's working folder: &lt;working dir&gt;/&lt;set id&gt;, one folder below it per destination. */
	protected String tempFolder;
	/**
	 * True only when the system property is exactly "true"; a missing property or any other text
	 * gives false.
	 */
	protected boolean scheduled;
	/** COM initialisation of the threads that use the Windows snapshot; none elsewhere. */
	protected final WindowsUtil stateManager = AppConfig.IS_WINDOWS ? new WindowsUtil() : null;
	protected int savedSlot;
	protected long savedPosition;
	/**
	 * The destination's index that loadRemoteDatabase sets up; finishBackupEvent finishes it only
	 * when it is non-null.
	 */
	protected CloudFileIndex remoteFile;
	/**
	 * Run by startBackup when there is no request generator; endBackup reads its error state when
	 * it is non-null.
	 */
	protected FileBackupEngine backupEngine;
	/** The request generator of a command that takes its files from a change queue (CDP). */
	protected CloudBackupGenerator requestGenerator;
	protected final DefaultFileQueue fileQueue = new DefaultFileQueue(2);
	/** The change file that compares the generator's files with the index and queues their uploads. */
	protected BackupSetChangeFile rpcHandler;
	/** The snapshot the files are read from; none: they are read from the live volume. */
	protected ShadowCopy shadowCopy;
	/** Where the generator's totals go at its end: the home's backup statistics. */
	protected UploadResult backupStatus;
	/**
	 * The backup types this destination runs, which checkBackupAllowed compares against; a null
	 * state matches nothing.
	 */
	protected BackupTypeInfo primaryState;
	protected BackupTypeInfo secondaryState;
	/**
	 * Its monitor guards result; every read and write in this class synchronizes on it.
	 */
	protected final Result resultHolder = new Result();
	/**
	 * Filled by run's catch with the failure's message, or the text "null" when the throwable has
	 * none.
	 */
	protected String errorDetail = "";
	/**
	 * Volatile so that a stop() from another thread is seen by the running thread without locking.
	 */
	private volatile boolean cancelled = false;

	/**
	 * @param bset       the set, its sources loaded
	 * @param logPath    the job's log file
	 * @param backupType the kind of backup the command runs ("" for the set's default)
	 * @param event      where the job's messages go
	 * @param jobId      the job's name, its start time "yyyy-MM-dd-HH-mm-ss"
	 */
	protected BuildFlags(BackupSet bset, String logPath, String backupType, BackupSetEvent event, String jobId)
	{
		this.backupSet = bset;
		this.projectContext = bset.getProjectInfo();
		this.logPath = logPath;
		this.jobName = backupType;
		this.backupType = backupType;
		this.eventManager = event;
		this.profileUrl = jobId;
		// Boolean parsing by exact match: "TRUE" or " true" read as not scheduled.
		this.scheduled = "true".equals(System.getProperty("com.ixdaria.obcs.sch.scheduler"));
		// For example, working directory "/w" and set id "7" give "/w/7"; initialize creates it
		// and cleanupDestinations deletes it.
		this.tempFolder = new File(bset.getWorkingDirectory(), bset.getID()).getPath();
	}

	/**
	 * First step of run; anything it throws is caught there and ends the run with ERROR.
	 */
	protected abstract void prepare();

	/**
	 * Returning false makes run store ERROR and skip every later step, though the closing steps in
	 * its finally still run.
	 */
	protected abstract boolean validateDestination();

	/**
	 * run always passes ""; startBackup and finishBackupEvent use the remoteFile this step leaves
	 * behind.
	 */
	protected abstract void loadRemoteDatabase(String jobIndexMethod);

	/**
	 * startBackup calls backupEngine when requestGenerator is null, so this step must leave one of
	 * the two set, or the run fails with ERROR.
	 */
	protected abstract void createBackupEngine();

	/** The retention of the set on the destination after its backup, when the job asks for it. */
	protected abstract void runSpaceFreeUp();

	/** The backup may go on: never when a retry was asked for a type this destination does not run. */
	protected boolean checkBackupAllowed(boolean retry, BackupTypeInfo type)
	{
		// Retry false gives true, and so does a type with a null key; otherwise the type must
		// match a state. Example: retry, type key "B", primary key "A", no secondary: false.
		return !retry || type.getKey() == null || matchesState(primaryState, type) || matchesState(secondaryState, type);
	}

	protected final boolean matchesState(BackupTypeInfo state, BackupTypeInfo other)
	{
		// Keys are compared by their text form, so two null keys both read as "null" and match.
		return state != null && other != null && String.valueOf(state.getKey()).equals(String.valueOf(other.getKey()));
	}

	/** A job needs its name, its start time, which the subclasses compare with the set's last backup. */
	protected void verifyBackupTime()
	{
		// Checks only that the id is present; the throw is turned into ERROR by run's catch.
		if (profileUrl == null || profileUrl.length() == 0)
		{
			throw new IllegalStateException("[BuildFlags.verifyBackupTime] No job name.");
		}
	}

	protected void initialize()
	{
		// Creates missing parents too; an existing folder is left as it is and the boolean result
		// is not checked.
		new File(tempFolder).mkdirs();
	}

	/**
	 * Closing hook, called in run's finally after endSession and before cleanupDestinations.
	 */
	protected void uninitialize()
	{
	}

	protected void startSession()
	{
		// Runs after verifyBackupTime, so the event always carries a non-empty job id.
		eventManager.fireStartBackupEvent(profileUrl);
	}

	/**
	 * Closing hook, called in run's finally after finishBackupEvent.
	 */
	protected void endSession()
	{
	}

	/**
	 * Backs the set up into the destination's index: through the engine, or for a command with a
	 * request generator, from the files generateRequests hands it.
	 */
	protected void startBackup(String type)
	{
		// A cancel before this point stores ERROR and skips the backup; run still calls the
		// following steps, and endBackup keeps the ERROR because the result is already set.
		if (cancelled)
		{
			synchronized (resultHolder) { resultHolder.result = JobStatus.ERROR; }
			return;
		}
		if (requestGenerator == null)
		{
			backupEngine.run(remoteFile, type);
			return;
		}
		// The generator path works only for a BackupSetType; any other set fails here with a
		// ClassCastException, which run records as ERROR.
		BackupSetType set = (BackupSetType) backupSet;
		// Picked up before generation so that the generator's totals end up in the home's
		// statistics.
		backupStatus = projectContext.getStatistics();
		try
		{
			// The change table is saved before the change file is built over the index and the
			// generator.
			requestGenerator.saveChangeTable();
			rpcHandler = new BackupSetChangeFile(projectContext, set, remoteFile, eventManager, false, requestGenerator, tempFolder);
			// The upload request reads from shadowCopy, which is null for the live volume, and
			// generateRequests gets an empty list to fill.
			generateRequests(new FileUploadRequest(shadowCopy, ProjectInfo.getResources(), set, eventManager, false, tempFolder), new ArrayList());
		}
		catch (RuntimeException e)
		{
			// Runtime exceptions pass through unchanged; checked exceptions, including the
			// InterruptedException of generateRequests, and errors are wrapped with their message.
			throw e;
		}
		catch (Throwable t)
		{
			throw new IllegalStateException("[BuildFlags.startBackup] " + t.getMessage(), t);
		}
		finally
		{
			// The generator is closed after success or failure alike, but not on the cancel path,
			// which returns before the try.
			requestGenerator.close();
		}
	}

	/** Hands the files of the run to the request generator; a command with a change queue does. */
	protected void generateRequests(UploadRequest fc, ArrayList list) throws InterruptedException
	{
	}

	/** A local file (read from file, backed up under path) as the generator takes it. */
	protected final BackupFileLocal createBackupFile(File file, String path)
	{
		// Each call builds a new FileUploadRequest over the same snapshot, set and working folder,
		// and wraps the file as a NativeFile.
		return new FileUploadRequest(shadowCopy, ProjectInfo.getResources(), (BackupSetType) backupSet, eventManager, false, tempFolder)
			.createBackupFile(new NativeFile(file), path);
	}

	/** The generator's work is done: the run's result is settled. */
	protected final void completeBackup()
	{
		synchronized (resultHolder)
		{
			// A result that is already set, such as ERROR after a cancel, is kept.
			if (resultHolder.result == null)
			{
				resultHolder.result = JobStatus.SUCCESS;
			}
		}
	}

	/**
	 * Hook between runSpaceFreeUp and endBackup.
	 */
	protected void afterBackup()
	{
	}

	protected void endBackup()
	{
		synchronized (resultHolder)
		{
			if (resultHolder.result == null)
			{
				// Without an engine (the generator path) an unset result becomes SUCCESS; with
				// one, ERROR only when the engine reports errors.
				resultHolder.result = backupEngine != null && backupEngine.hasErrors() ? JobStatus.ERROR : JobStatus.SUCCESS;
			}
		}
	}

	protected void finishBackupEvent()
	{
		if (remoteFile != null)
		{
			// run settles the result before its finally, so the index is finished with false only
			// when the run ended in ERROR.
			remoteFile.finish(resultHolder.result != JobStatus.ERROR);
		}
	}

	/** The job's working folder goes once the job is over. */
	public void cleanupDestinations()
	{
		// Removes the set's folder with every destination's subfolder in it; run calls this on
		// each run, whether it succeeded or failed.
		FileUtil.deleteAll(new File(tempFolder));
	}

	/** What a job leaves in a local destination's top folder for the set: folders it left empty. */
	protected final void cleanupLocalDestination(BackupSet set, String topDir)
	{
		// Looks at <topDir>/<set id>/files; listFiles gives null when that folder is missing, and
		// the loop then does nothing.
		File[] jobs = new File(new File(topDir, set.getID()), "files").listFiles();
		for (int i = 0; jobs != null && i < jobs.length; i++)
		{
			removeEmpty(jobs[i]);
		}
	}

	/**
	 * Deletes dir bottom-up when it holds no files. A plain file has no listing, so it yields
	 * false and neither it nor its parents are deleted.
	 */
	private static boolean removeEmpty(File dir)
	{
		File[] children = dir.listFiles();
		if (children == null) return false;
		boolean empty = true;
		for (File child : children)
		{
			// The recursive call is the right-hand operand of &=, so it runs for every child:
			// empty subfolders go even after a sibling that holds a file.
			empty &= removeEmpty(child);
		}
		// Example: job/a is empty and job/b holds x.dat; a is deleted, b and job stay.
		return empty && dir.delete();
	}

	/**
	 * Last hook of run, in an inner finally, so it runs even when an earlier closing step throws.
	 */
	public void cleanup()
	{
	}

	public void stop()
	{
		// Only raises the flag; in this class startBackup checks it before any backup starts, and
		// subclasses may poll isCancelled.
		cancelled = true;
	}

	protected final boolean isCancelled()
	{
		return cancelled;
	}

	public final JobStatus getResult()
	{
		synchronized (resultHolder)
		{
			// Null until run settles the result.
			return resultHolder.result;
		}
	}

	/** Runs the command once: the steps above in order, the closing ones whatever happened. */
	public void run()
	{
		try
		{
			prepare();
			// A failed check skips initialize and every step after it; the finally below still
			// cleans up.
			if (!validateDestination())
			{
				synchronized (resultHolder) { resultHolder.result = JobStatus.ERROR; }
				return;
			}
			initialize();
			verifyBackupTime();
			startSession();
			loadRemoteDatabase("");
			createBackupEngine();
			startBackup(backupType);
			runSpaceFreeUp();
			afterBackup();
			endBackup();
		}
		catch (Throwable t)
		{
			// Any throwable, errors included, ends as ERROR with its message kept; the rest of the
			// steps are skipped.
			errorDetail = String.valueOf(t.getMessage());
			synchronized (resultHolder) { resultHolder.result = JobStatus.ERROR; }
			// Logs the throwable's toString, that is its class name and message.
			eventManager.fireLogErrorEvent("[BuildFlags.run] " + t);
		}
		finally
		{
			// The closing steps run in this order; if one throws, the ones after it in this block
			// are skipped, cleanup still runs, and the exception leaves run.
			try
			{
				finishBackupEvent();
				endSession();
				uninitialize();
				cleanupDestinations();
			}
			finally
			{
				cleanup();
			}
		}
	}
}
