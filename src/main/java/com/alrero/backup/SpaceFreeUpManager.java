/*
 * Runs space free-up jobs, optionally with retention policy, either for one backup set and
 * destination or for every destination of a list of backup sets. Each public run method opens or
 * receives a remote backup database and attaches UtilitiesListener and the caller's listener to a
 * job logger. Unless told to skip it, the run holds a per-set IPC process lock while
 * freeUpDestination drives SpaceFreeUpWorker and RetentionPolicyWorker. Warnings and errors
 * reported through the listener set shared flags, and printJobEnd reads them to pick the closing
 * status. cancel() stops the current workers and ends the multi-set loop before its next
 * destination.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.util.ArrayList;

public final class SpaceFreeUpManager extends ManagedTask 
{
	private WorkingDirCleaner settingsCleaner;
	private SpaceFreeUpSettings settings;
	/**
	 * The latest worker created by freeUpDestination, replaced for each destination, so cancel()
	 * reaches only the one currently in use.
	 */
	private SpaceFreeUpWorker worker;
	private RetentionPolicyWorker retentionWorker;
	private UtilitiesListener utilitiesListener;
	/**
	 * Set to true through setError and setWarning when UtilitiesListener receives events, and
	 * cleared only by resetFlags at the start of a run; printJobEnd reads both to choose messages
	 * and the status level.
	 */
	private boolean hasError = false;
	private boolean hasWarning = false;
	/**
	 * Set by cancel(); runSpaceFreeUpAll checks it before each destination.
	 */
	private boolean cancelled = false;
	/**
	 * Holds the lock of the backup set being processed; runSpaceFreeUpAll overwrites it per set,
	 * and release uses whichever value it holds at that point.
	 */
	private IpcProcessLock ipcLock = null;
	private JobManager jobManager = null;
	
	/**
	 * Shared message lookup used for every log text, keyed by message name with positional
	 * arguments.
	 */
	private static ObcRes resource = ProjectInfo.getResources();

	/**
	 * Registers this task with the job manager; every run ends with releaseJobSlot, which
	 * unregisters under the name SpaceFreeUp.
	 */
	public SpaceFreeUpManager(WorkingDirCleaner settingsCleaner, JobManager jobMgr) {
		this.settingsCleaner = settingsCleaner;
		this.jobManager = jobMgr;
		this.utilitiesListener = new UtilitiesListener(this, jobMgr, settings, "Utilities");
		
		jobMgr.register(this);
	}

	public final void runSpaceFreeUp(ProjectInfo pi, BackupSet bs, AbstractDestination dest, boolean includeRetentionPolicySettings, SpaceFreeUpSettings settings, JobListener listener, ProxySettings ps)
	{
		JobLogger jobLogger = new JobLogger();
		
		com.ixdaria.obc.core.bset.file.CloudFileIndex bdbx = null;
		
		try
		{
			// The database is opened before the core run, so a failure is logged and rethrown
			// before any job start is printed or any lock is taken.
			bdbx = openRemoteBackupDb(pi, bs, dest, jobLogger);
		}
		catch (Exception e)
		{
			jobLogger.logError("SpaceFreeUpManager.runSpaceFreeUp", resource.getMessage("CFS_GET_REMOTE_BDB_FAILED", bs.getName(), dest.getName(), e.getMessage())); 

			throw e;
		}
		
		try
		{
			runSpaceFreeUpCore(bs, dest, includeRetentionPolicySettings, settings, jobLogger, listener, ps, false, bdbx);
		}
		finally
		{
			// Closed whether the core run completes or throws; the core itself never closes the
			// database it is given.
			bdbx.close();
		}
	}

	public final void runSpaceFreeUpNoLock(BackupSet bs, AbstractDestination dest, boolean includeRetentionPolicySettings, SpaceFreeUpSettings settings, JobListener listener, ProxySettings ps, boolean skipManagedTaskWrapper, com.ixdaria.obc.core.bset.file.CloudFileIndex bdbx)
	{
		JobLogger jobLogger = new JobLogger();

		// Passing true skips the IPC lock check entirely; the caller supplies an already open
		// database and remains responsible for closing it.
		runSpaceFreeUpCore(bs, dest, includeRetentionPolicySettings, settings, jobLogger, listener, ps, true, bdbx);
	}

	private void runSpaceFreeUpCore(BackupSet bs, AbstractDestination destEntry, boolean includeRetentionPolicySettings, SpaceFreeUpSettings settings, JobLogger jobLogger, JobListener listener, ProxySettings ps, boolean skipLockProcess, com.ixdaria.obc.core.bset.file.CloudFileIndex bdbx)
	{
		ArrayList<BackupSet> backupSetList = new ArrayList<BackupSet>();
		backupSetList.add(bs);

		try
		{
			// Listeners are attached before printJobStart so the job start and any flag-setting
			// events reach them, and the outer finally removes them even if the run throws.
			jobLogger.addListener(this.utilitiesListener);
        	jobLogger.addListener(listener);

			this.settings = settings;
			utilitiesListener.setEventGroup(settings);

			// Clears cancelled, hasError and hasWarning so nothing left from a previous run
			// changes this run's outcome.
			resetFlags();

			printJobStart(jobLogger, backupSetList, destEntry, includeRetentionPolicySettings);

			try
			{
				if (!skipLockProcess)
				{
					// The lock name combines the set's type, the set's name and a fixed status
					// tag, so space free-up runs on the same set share one lock whatever the
					// destination.
					String processIdTypeName = IpcProcessLock.buildProcessIdName(bs.getType(), bs.getName(), "SPACE_FREE_UP_RUNNING_STATUS");
					ipcLock = new IpcProcessLock(bs.getIpcDir(), processIdTypeName, null);
	                
	                // When another holder is running, an error is logged and the method returns;
	                // the outer finally still prints the job end and releases the job slot.
	                if (ipcLock.isRunning())
	                {
	                    // This means this backup set is running.
	                    String processIdFileContent = ipcLock.getProcessIdFileContent();
	                    jobLogger.logError("SpaceFreeUpManager.runSpaceFreeUp", resource.getMessage("CFS_BS_DEST_SKIPPED", bs.getName(), destEntry.getName(), processIdFileContent)); 
	                    return;
	                }
				}

				try
                {
					if (!skipLockProcess)
					{
						// Started inside the try, so the release in the finally runs even if start
						// or the free-up throws.
						ipcLock.start();
					}
					
					freeUpDestination(jobLogger, bs, destEntry, includeRetentionPolicySettings, bdbx);
                }
                finally
                {
     				if (!skipLockProcess)
     				{
     					ipcLock.release();
     				}
                }
			}
			catch (Throwable t)
			{
				throw t;
			}
		}
		finally
		{
			printJobEnd(jobLogger, backupSetList, destEntry, includeRetentionPolicySettings);

			// Runs after the job end is printed, whether the run succeeded, was skipped or threw.
			releaseJobSlot();

        	jobLogger.removeListener(this.utilitiesListener);
        	jobLogger.removeListener(listener);
		}
	}

	/**
	 * Processes every destination of every set in order, opening and closing a remote database per
	 * destination and holding each set's lock across all of its destinations. Interruption ends
	 * the whole run with a warning, while other failures inside freeUpDestination are logged there
	 * and do not stop the loop.
	 */
	public final void runSpaceFreeUpAll(ProjectInfo pi, ArrayList<BackupSet> bsList, boolean includeRetentionPolicySettings, SpaceFreeUpSettings settings, JobListener listener, ProxySettings ps)
	{
		JobLogger jobLogger = new JobLogger();

		this.settings = settings;
		
		try 
		{
			resetFlags();

			utilitiesListener.setEventGroup(settings);
			jobLogger.addListener(this.utilitiesListener);
        	jobLogger.addListener(listener);

			// A null destination and false select the all-sets or all-destinations messages: a
			// list of three sets logs the all-backup-sets start, while a single set logs the
			// all-destinations start for that set.
			printJobStart(jobLogger, bsList, null, false);

			try
			{
				for (BackupSet bs : bsList)
				{
					String processIdTypeName = IpcProcessLock.buildProcessIdName(bs.getType(), bs.getName(), "SPACE_FREE_UP_RUNNING_STATUS");
					ipcLock = new IpcProcessLock(bs.getIpcDir(), processIdTypeName, null);
	
	                if (ipcLock.isRunning())
	                {
	                    // This means this backup set is running.
	                    String processIdFileContent = ipcLock.getProcessIdFileContent();
	                    jobLogger.logError("SpaceFreeUpManager.runSpaceFreeUpAll", resource.getMessage("SPACE3UP_BS_SKIPPED", bs.getName(), processIdFileContent)); 
	                    // A set that is already running is skipped, and later sets in the list
	                    // are still processed.
	                    continue;
	                }
	                
	                try
	                {
	                	ipcLock.start();
	
						for (AbstractDestination dest : bs.getDestinationSettings().getDestinations())
						{
							// freeUpDestination logs interruptions instead of rethrowing them, so
							// this flag check is what ends the loop after cancel(); the exception
							// skips the remaining sets, releases the current lock in the finally
							// and is caught below as a warning.
							if (cancelled)
							{
								throw new com.ixdaria.afc.cloud.OperationInterruptedException("");
							}
		
							com.ixdaria.obc.core.bset.file.CloudFileIndex bdbx = null;
							
							try
							{
								bdbx = openRemoteBackupDb(pi, bs, dest, jobLogger);
							}
							catch (Exception e)
							{
								jobLogger.logError("SpaceFreeUpManager.runSpaceFreeUp", resource.getMessage("CFS_GET_REMOTE_BDB_FAILED", bs.getName(), dest.getName(), e.getMessage())); 

								// A destination whose database cannot be opened is logged and
								// skipped, so close is never reached with a null handle; the next
								// destination is still tried.
								continue;
							}

							try
							{
								freeUpDestination(jobLogger, bs, dest, includeRetentionPolicySettings, bdbx);
							}
							finally
							{
								bdbx.close();
							}
						}
	                }
	                finally
	                {
    					// The field still holds this set's lock, because it is reassigned only at
    					// the top of the next iteration.
    					this.ipcLock.release();
	                }
				}
			}
			catch (com.ixdaria.afc.cloud.OperationInterruptedException e)
			{
				jobLogger.logWarning("SpaceFreeUpManager.runSpaceFreeUpAll", resource.getMessage("SPACE3UP_INTERRUPTED")); 
			}
		}
		finally
		{
			printJobEnd(jobLogger, bsList, null, false);

			releaseJobSlot();

        	jobLogger.removeListener(this.utilitiesListener);
        	jobLogger.removeListener(listener);
		}
	}

	public final void cancel()
	{
		// The flag is set before the workers are stopped so runSpaceFreeUpAll also halts at its
		// next destination check; workers not yet created are passed over by the null checks.
		cancelled = true;

		if (this.worker != null)
		{
			this.worker.cancel();
		}
		
		if (this.retentionWorker != null)
		{
			this.retentionWorker.cancel();
		}
	}

	public final SpaceFreeUpSettings getSettings()
	{
		return settings;
	}

	protected final void releaseJobSlot() 
	{
		jobManager.unregister("SpaceFreeUp");
	}

	public final void refreshSettings()
	{
		// No settings exist until a run stores them, so refreshing before any run does nothing.
		if (settings == null)
		{
			return;
		}

		settings.refresh();
	}

	private void resetFlags()
	{
		cancelled = false;
		hasError = false;
		hasWarning = false;
	}

	/**
	 * Cleans the working directory for the destination, runs the space free-up worker, optionally
	 * runs retention, then cleans again. Both workers share the BackupDbLogger and the
	 * uploaded-files directory taken from the same database. Every exception is logged here rather
	 * than thrown, interruption as a warning and anything else as an error, and the finished
	 * message is logged in all cases.
	 */
	private void freeUpDestination(JobLogger jobLogger, BackupSet bs, AbstractDestination destEntry, boolean includeRetentionPolicySettings, com.ixdaria.obc.core.bset.file.CloudFileIndex bdbx)
	{
		jobLogger.logInfo(resource.getMessage("SPACE3UP_START", bs.getName(), destEntry.getName())); 

		try
		{
			BackupDbLogger bdbl = new BackupDbLogger(bdbx, jobLogger);

			this.settingsCleaner.clean(bs.getWorkingDir(), destEntry);
			
			String uploadedFilesDir = bdbx.getUploadedFilesDir();
			this.worker = new SpaceFreeUpWorker(this.settingsCleaner, uploadedFilesDir);

			this.worker.run(bdbl, bs, destEntry);

			if (includeRetentionPolicySettings)
			{
				try
				{
					this.retentionWorker = new RetentionPolicyWorker(this.settingsCleaner, bdbl, uploadedFilesDir);
					this.retentionWorker.run(bs, destEntry);
				}
				catch (Exception e)
				{
					// Retention failures are passed to jobLogger. The second clean still runs.
					if (e instanceof com.ixdaria.afc.cloud.OperationInterruptedException)
					{
						jobLogger.logWarning("SpaceFreeUpManager.freeUpSpace", resource.getMessage("SPACE3UP_INTERRUPTED"));
					}
					else
					{
						jobLogger.logError("SpaceFreeUpManager.freeUpSpace", resource.getMessage("SPACE3UP_FAILED", destEntry.getId(), e.getMessage()));
					}
				}
			}

			this.settingsCleaner.clean(bs.getWorkingDir(), destEntry);
		}
		catch (com.ixdaria.afc.cloud.OperationInterruptedException e)
		{
			jobLogger.logWarning("SpaceFreeUpManager.freeUpSpace", resource.getMessage("SPACE3UP_INTERRUPTED")); 
		}
		catch (Exception e)
		{
			jobLogger.logError("SpaceFreeUpManager.freeUpSpace", resource.getMessage("SPACE3UP_FAILED", destEntry.getId(), e.getMessage())); 
		}
		finally
		{
			jobLogger.logInfo(resource.getMessage("SPACE3UP_FINISHED", bs.getName(), destEntry.getName())); 
		}
	}

	private static void printJobStart(JobLogger jobLogger, ArrayList<BackupSet> backupSetList, AbstractDestination destEntry, boolean includeRetentionPolicySettings)
	{
		String description = "";

		// Retention is checked first and needs a non-null destination, which only the
		// single-destination core passes; otherwise more than one set selects the all-sets text,
		// and a single set picks per-destination or all-destinations text by whether destEntry is
		// null.
		if (includeRetentionPolicySettings)
		{
			BackupSet bs = backupSetList.get(0);

			description = resource.getMessage("BS_RETENTION_POLICY_ONE_DEST_START", bs.getName(), bs.getID(), destEntry.getName(), destEntry.getId());
		}
		else if (backupSetList.size() > 1)
		{
			description = resource.getMessage("SPACE3UP_ALL_BS_START");
		}
		else
		{
			BackupSet bs = backupSetList.get(0);
			// If the single list element is null, the description stays empty.
			if (bs != null)
			{
				if (destEntry != null)
				{
					description = resource.getMessage("SPACE3UP_ONE_DEST_START", bs.getName(), bs.getID(), destEntry.getName(), destEntry.getId());
				}
				else
				{
					description = resource.getMessage("SPACE3UP_ALL_DEST_START", bs.getName(), bs.getID());
				}
			}
		}

		jobLogger.logJobStart("SpaceFreeUpManager.printJobStartAll", description);
	}

	private void printJobEnd(JobLogger jobLogger, ArrayList<BackupSet> backupSetList, AbstractDestination destEntry, boolean includeRetentionPolicySettings)
	{
		String logStatus = "";
		String description = "";

		if (includeRetentionPolicySettings)
		{
			BackupSet bs = backupSetList.get(0);

			logStatus = getStatusMessage(bs, destEntry, includeRetentionPolicySettings);

			description = resource.getMessage("BS_RETENTION_POLICY_ONE_DEST_COMPLETED", bs.getName(), bs.getID(), destEntry.getName(), destEntry.getId());
		}
		else if (backupSetList.size() > 1)
		{
			// Error outranks warning: with both flags set, the error message is used and the
			// status level below becomes ERROR.
			logStatus = hasError ? resource.getMessage("SPACE3UP_ALL_BS_ERROR") : hasWarning ? resource.getMessage("SPACE3UP_ALL_BS_WARN") : resource.getMessage("SPACE3UP_ALL_BS_OK");

			description = resource.getMessage("SPACE3UP_ALL_BS_COMPLETED");
		}
		else
		{
			BackupSet bs = backupSetList.get(0);
			if (bs != null)
			{
				if (destEntry != null)
				{
					logStatus = getStatusMessage(bs, destEntry, includeRetentionPolicySettings);

					description = resource.getMessage("SPACE3UP_ONE_DEST_COMPLETED", bs.getName(), bs.getID(), destEntry.getName(), destEntry.getId());
				}
				else
				{
					logStatus = hasError ? resource.getMessage("SPACE3UP_ALL_DEST_ERROR", bs.getName(), bs.getID()) : hasWarning ? resource.getMessage("SPACE3UP_ALL_DEST_WARN", bs.getName(), bs.getID()) : resource.getMessage("SPACE3UP_ALL_DEST_OK", bs.getName(), bs.getID());

					description = resource.getMessage("SPACE3UP_ALL_DEST_COMPLETED", bs.getName(), bs.getID());
				}
			}
		}

		// The level follows the same order as the messages: ERROR if any error was reported, else
		// WARN, else INFO.
		jobLogger.logJobStatus("SpaceFreeUpManager.printJobEndAll", logStatus, hasError ? "ERROR" : hasWarning ? "WARN" : "INFO"); 
		jobLogger.logJobEnd("SpaceFreeUpManager.printJobEndAll", description);
	}

	/**
	 * Chooses the retention or the plain space free-up message family, then error over warning
	 * over success; every message names both the set and the destination, so destEntry must be
	 * non-null.
	 */
	private String getStatusMessage(BackupSet bs, AbstractDestination destEntry, boolean includeRetentionPolicySettings)
	{
		if (includeRetentionPolicySettings)
		{
			if (hasError)
			{
				return resource.getMessage("BS_RETENTION_POLICY_ONE_DEST_ERROR", bs.getName(), bs.getID(), destEntry.getName(), destEntry.getId());
			}
			else if (hasWarning)
			{
				return resource.getMessage("BS_RETENTION_POLICY_ONE_DEST_WARN", bs.getName(), bs.getID(), destEntry.getName(), destEntry.getId());
			}
			else
			{
				return resource.getMessage("BS_RETENTION_POLICY_ONE_DEST_OK", bs.getName(), bs.getID(), destEntry.getName(), destEntry.getId());
			}
		}
		else 
		{
			if (hasError)
			{
				return resource.getMessage("SPACE3UP_ONE_DEST_ERROR", bs.getName(), bs.getID(), destEntry.getName(), destEntry.getId());
			}
			else if (hasWarning)
			{
				return resource.getMessage("SPACE3UP_ONE_DEST_WARN", bs.getName(), bs.getID(), destEntry.getName(), destEntry.getId());
			}
			else
			{
				return resource.getMessage("SPACE3UP_ONE_DEST_OK", bs.getName(), bs.getID(), destEntry.getName(), destEntry.getId());
			}
		}
	}

	/**
	 * Gives UtilitiesListener package-level access to the private flag; it is only ever set to
	 * true here and cleared by resetFlags.
	 */
	static boolean setWarning(SpaceFreeUpManager manager, boolean v)
	{
		manager.hasWarning = true;
		return true;
	}

	static boolean setError(SpaceFreeUpManager manager, boolean v)
	{
		manager.hasError = true;
		return true;
	}
}
