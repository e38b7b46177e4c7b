/*
 * Runs the retention-policy space free-up, logging through a CloudSettings logger that feeds both
 * this manager's listener and the caller's listener. runJobs clears the hasError and hasWarning
 * flags, logs a start message and hands the work to runSpaceFreeUp. In a finally block it then
 * logs a summary whose level follows those flags, notifies the LogManager and detaches both
 * listeners. SpaceFreeUpListener sets the flags through markWarning and markError as warning and
 * error events pass through it. runSpaceFreeUp can guard the run with a RunningStatus file. It
 * applies the retention policy, may run a delta merge, and resets the destination before and
 * after.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.cloud.CloudInterruptedException;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.util.ArrayList;

/**
 * Runs the retention-policy space free-up for one backup set on one destination. Start and end are
 * logged through a CloudSettings log that feeds this job's listener and the caller's listener, and LogManager
 * is told when the run completes.
 */
public final class SpaceFreeUpManager extends ManagedJob
{
	/**
	 * Used to reset the destination, handed to the retention applier and the delta merge task, and
	 * returned by getJobManager.
	 */
	private JobManager cloudSession;
	/**
	 * Set by each runJobs call; cancel does nothing while it is still null.
	 */
	private CancellableJob job;
	private RetentionPolicyApplier deleter;
	private DeltaMergeTask retentionTask;
	private SpaceFreeUpListener listener;
	/**
	 * Set through markError by the listener, cleared at the start of each runJobs, and read in its
	 * finally block to choose the error, warning or OK messages and the log level.
	 */
	private boolean hasError = false;
	private boolean hasWarning = false;
	/**
	 * Created only when the running status check is not skipped; runSpaceFreeUp calls start and
	 * finish on it around the work.
	 */
	private RunningStatus runningStatus = null;
	private LogManager manager = null;

	/**
	 * One resource bundle, shared by the class, supplies every message key used here.
	 */
	private static ObcRes messages = ProjectInfo.getResources();


	/**
	 * The listener receives the job field, which is still null at this point; runJobs later
	 * supplies the real job through setJob.
	 */
	public SpaceFreeUpManager(JobManager cloudSession, LogManager manager)
	{
		this.cloudSession = cloudSession;
		this.manager = manager;
		this.listener = new SpaceFreeUpListener(this, this.manager, job, "Utilities");

		this.manager.register(this);
	}

	/**
	 * Both listeners are added before anything is logged, so the start, per-step and end entries
	 * all reach this manager's flags and the caller's listener.
	 */
	public final void runJobs( BackupSetType backupSetType, AbstractDestination backupDestination, boolean useRetentionPolicy,
							   CancellableJob job, JobProgressListener extListener, ProxySettings proxySettings, boolean skipRunningStatusCheck,
							   CloudFileIndex backupFileIndex )
	{
		CloudSettings logger = new CloudSettings();

		// the retention policy messages are always used and the running status check is always skipped
		boolean useTempSettings = true;

		BackupSetType firstDestinationBSetType = backupSetType;
		ArrayList BSetTypeList;
		(BSetTypeList = new ArrayList()).add(firstDestinationBSetType);

		try
		{
			logger.addListener(this.listener);
			logger.addListener(extListener);

			this.job = job;

			this.listener.setJob(this.job);

			// Clearing the flags before the start message keeps results of an earlier run on this
			// instance out of this run's summary.
			this.hasError = false;
			this.hasWarning = false;

			String message = "";

			if(useTempSettings)
			{
				BackupSetType uniBSet = (BackupSetType)BSetTypeList.get(0);
				message = messages.getMessage("BS_RETENTION_POLICY_ONE_DEST_START", uniBSet.getName(), uniBSet.getId(), backupDestination.getName(), backupDestination.getId());
			}
			else if (BSetTypeList.size() > 1)
			{
				message = messages.getMessage("SPACE3UP_ALL_BS_START");
			}
			else // single BSet with or without destination
			{
				BackupSetType singleBSet;
				if((singleBSet = (BackupSetType)BSetTypeList.get(0)) != null)
				{
					if(backupDestination != null) // specified destination
					{
						message = messages.getMessage("SPACE3UP_ONE_DEST_START", singleBSet.getName(), singleBSet.getId(), backupDestination.getName(), backupDestination.getId());
					}
					else // all destinations
					{
						message = messages.getMessage("SPACE3UP_ALL_DEST_START", singleBSet.getName(), singleBSet.getId());
					}
				}
			}

			logger.logStart("SpaceFreeUpManager.printJobStartAll", message);

			// useTempSettings is passed as skipRunningStatusCheck, so while it is true no
			// RunningStatus file is checked or written.
			runSpaceFreeUp( backupSetType, backupDestination, useRetentionPolicy, proxySettings, useTempSettings, backupFileIndex, logger );
		}
		finally
		{
			// This block runs even when runSpaceFreeUp throws, so the end entries, the completion
			// notice and the listener removal happen on every exit.
			String message = "";
			String finishedMessage = "";

			if(useTempSettings)
			{
				BackupSetType uniBSet = (BackupSetType)BSetTypeList.get(0);
				// Passing useTempSettings as useRetentionPolicy selects the BS_RETENTION_POLICY
				// family of keys in buildCompletionMessage.
				message = buildCompletionMessage(uniBSet, backupDestination, useTempSettings);
				finishedMessage = messages.getMessage("BS_RETENTION_POLICY_ONE_DEST_COMPLETED", uniBSet.getName(), uniBSet.getId(), backupDestination.getName(), backupDestination.getId());
			}
			else if(BSetTypeList.size() > 1)
			{
				message = hasError ? messages.getMessage("SPACE3UP_ALL_BS_ERROR")
						: hasWarning ? messages.getMessage("SPACE3UP_ALL_BS_WARN")
						: messages.getMessage("SPACE3UP_ALL_BS_OK");
				finishedMessage = messages.getMessage("SPACE3UP_ALL_BS_COMPLETED");
			}
			else
			{
				BackupSetType firstBSet;
				if((firstBSet = (BackupSetType)BSetTypeList.get(0)) != null)
				{
					if(backupDestination != null)
					{
						message = buildCompletionMessage(firstBSet, backupDestination, useTempSettings);
						finishedMessage = messages.getMessage("SPACE3UP_ONE_DEST_COMPLETED", firstBSet.getName(), firstBSet.getId(), backupDestination.getName(), backupDestination.getId());
					}
					else
					{
						message = this.hasError ? messages.getMessage("SPACE3UP_ALL_DEST_ERROR", new Object[] { firstBSet.getName(), firstBSet.getId() })
								: this.hasWarning ? messages.getMessage("SPACE3UP_ALL_DEST_WARN", new Object[] { firstBSet.getName(), firstBSet.getId() })
								: messages.getMessage("SPACE3UP_ALL_DEST_OK", new Object[] { firstBSet.getName(), firstBSet.getId() });

						finishedMessage = messages.getMessage("SPACE3UP_ALL_DEST_COMPLETED", firstBSet.getName(), firstBSet.getId());
					}
				}
			}

			// The level is ERROR if any error was flagged, else WARN if any warning was, else
			// INFO, so an error outranks a warning. It is logged while the listeners are still
			// attached.
			logger.logEndWithLevel("SpaceFreeUpManager.printJobEndAll", message, this.hasError ? "ERROR" : this.hasWarning ? "WARN" : "INFO");
			logger.logEnd("SpaceFreeUpManager.printJobEndAll", finishedMessage);

			notifyCompleted();

			// Detaching both listeners means later output from this logger no longer reaches them.
			logger.removeListener(this.listener);
			logger.removeListener(extListener);
		}

	}

	/**
	 * When the check is not skipped and another run is marked as running, the skip is logged as
	 * CFS_BS_DEST_SKIPPED and the method returns. That return comes before the try, so finish is
	 * never called on a status this call did not start.
	 */
	private void runSpaceFreeUp(BackupSetType backupSetType, AbstractDestination backupDestination, boolean useRetentionPolicy,
								ProxySettings proxySettings, boolean skipRunningStatusCheck,
								CloudFileIndex backupFileIndex, CloudSettings logger)
	{
		if (!skipRunningStatusCheck)
		{
			String statusFileName = RunningStatus.getStatusName(backupSetType.getType(),
					backupSetType.getName(),
					"SPACE_FREE_UP_RUNNING_STATUS");
			runningStatus = new RunningStatus(backupSetType.getHomePath(), statusFileName, null);

			if (runningStatus.isRunning())
			{
				String errorMessage = runningStatus.getRunningMessage();
				logger.logError("SpaceFreeUpManager.runSpaceFreeUp",
						messages.getMessage("CFS_BS_DEST_SKIPPED", new Object[] { backupSetType.getName(), backupDestination.getName(), errorMessage }));
				return;
			}
		}

		try
		{
			if (!skipRunningStatusCheck)
			{
				// start is called inside the try, so the outer finally pairs it with finish on
				// every later exit.
				runningStatus.start();
			}

			String backupSetName = backupSetType.getName();
			String backupDestName = backupDestination.getName();

			// SPACE3UP_START and SPACE3UP_FINISHED bracket the work; the inner finally prints the
			// latter even after an interruption or a failure.
			logger.printMessage(messages.getMessage("SPACE3UP_START", new Object[] { backupSetName, backupDestName }));
			try
			{
				RemoteBackupManager remoteBackupManager = new RemoteBackupManager(backupFileIndex, logger);

				cloudSession.resetDestination(backupDestination);

				// The destination type from the file index is passed to both the retention applier
				// and the delta merge task.
				String destType = backupFileIndex.getDestinationType();

				deleter = new RetentionPolicyApplier(cloudSession, destType);
				deleter.apply(remoteBackupManager, backupSetType, backupDestination);

				if (useRetentionPolicy)
				{
					// Exceptions from the delta merge are only printed and do not reach the
					// handlers below, so they produce no SPACE3UP_FAILED entry, and the second
					// reset still runs.
					try
					{
						retentionTask = new DeltaMergeTask(cloudSession, remoteBackupManager, destType);
						retentionTask.runDeltaMerge(backupSetType, backupDestination);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				cloudSession.resetDestination(backupDestination);
			}
			catch (CloudInterruptedException e)
			{
				logger.logWarning("SpaceFreeUpManager.freeUpSpace", messages.getMessage("SPACE3UP_INTERRUPTED"));
			}
			catch (Exception e)
			{
				logger.logError("SpaceFreeUpManager.freeUpSpace", messages.getMessage("SPACE3UP_FAILED", new Object[] { backupDestination.getId(), e.getMessage() }));
			}
			finally
			{
				logger.printMessage(messages.getMessage("SPACE3UP_FINISHED", new Object[] { backupSetName, backupDestName }));
			}
		}
		finally
		{
			// Guarded the same way as start, so finish runs only for a status this call started.
			if (!skipRunningStatusCheck)
			{
				runningStatus.finish();
			}
		}
	}

	/** The job records of the home this manager frees up space for. */
	public final JobManager getJobManager()
	{
		return cloudSession;
	}

	protected final void notifyCompleted()
	{
		this.manager.notifyJobCompleted("SpaceFreeUp");
	}

	/**
	 * Cancels the job stored by the latest runJobs.
	 */
	public final void cancel()
	{
		if (this.job == null)
		{
			return;
		}
		this.job.cancel();
	}

	/**
	 * Picks one of six keys: the flag chooses the retention-policy or the plain SPACE3UP family,
	 * then error beats warning beats OK. Example: true with only hasWarning set gives
	 * BS_RETENTION_POLICY_ONE_DEST_WARN, filled with set name, set id, destination name and
	 * destination id.
	 */
	private String buildCompletionMessage(BackupSetType backupSetType, AbstractDestination dest, boolean useRetentionPolicy)
	{
		if (useRetentionPolicy)
		{
			if (hasError)
			{
				return messages.getMessage("BS_RETENTION_POLICY_ONE_DEST_ERROR", new Object[] { backupSetType.getName(), backupSetType.getId(),
						dest.getName(), dest.getId() });
			}

			if (hasWarning)
			{
				return messages.getMessage("BS_RETENTION_POLICY_ONE_DEST_WARN", new Object[] { backupSetType.getName(), backupSetType.getId(),
						dest.getName(), dest.getId() });
			}
			return messages.getMessage("BS_RETENTION_POLICY_ONE_DEST_OK", new Object[] { backupSetType.getName(), backupSetType.getId(),
					dest.getName(), dest.getId() });
		}

		if (hasError)
		{
			return messages.getMessage("SPACE3UP_ONE_DEST_ERROR", new Object[] { backupSetType.getName(), backupSetType.getId(),
					dest.getName(), dest.getId() });
		}

		if (hasWarning)
		{
			return messages.getMessage("SPACE3UP_ONE_DEST_WARN", new Object[] { backupSetType.getName(), backupSetType.getId(),
					dest.getName(), dest.getId() });
		}
		return messages.getMessage("SPACE3UP_ONE_DEST_OK", new Object[] { backupSetType.getName(), backupSetType.getId(),
				dest.getName(), dest.getId() });
	}

	/**
	 * Lets SpaceFreeUpListener raise the flag on a given manager; the flag becomes true whatever
	 * the second argument is, and the method returns true.
	 */
	static boolean markWarning(SpaceFreeUpManager manager, boolean warning)
	{
		manager.hasWarning = true;
		return true;
	}

	/**
	 * Same as markWarning, but for the error flag.
	 */
	static boolean markError(SpaceFreeUpManager manager, boolean error)
	{
		manager.hasError = true;
		return true;
	}
}
