package com.ixdaria.obc.util.integritycheck;

import com.ixdaria.afc.bfs.cloud.BackupDataException;
import com.ixdaria.afc.bfs.cloud.BackupSetIndex;
import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;
import com.ixdaria.afc.bfs.cloud.CloudInterruptedException;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudOperationException;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.ExceptionUtil;
import com.ixdaria.obc.core.bset.file.IndexFile;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.alrero.backup.BackupDbLogger;
import com.alrero.backup.IpcProcessLock;
import com.alrero.backup.JobListener;
import com.alrero.backup.JobLogger;
import com.alrero.backup.JobManager;
import com.alrero.backup.ManagedTask;
import com.alrero.backupcmd.TimeUtil;
import com.alrero.backup.UserPrompt;
import com.alrero.backup.WorkingDirCleaner;

import java.io.File;
import java.util.ArrayList;

/**
 * Data integrity checking.
 * 
 * <p>This class does the following:</p>
 * 
 * <ol>
 *   <li>Downloads the backup index file.</li>
 *   <li>Verifies the backup data against the index, optionally with CRC.</li>
 * </ol>
 */
public final class IntegrityCheck2 extends ManagedTask
{
	/** The messages of the check are the core resources. */
	private static final ObcRes Messages = ObcRes.messages;

	private WorkingDirCleaner backupManager;
	private BackupDbLogger verifier;
	private IntegrityCheckLog statusHandler;
	private IntegrityCheckListener utilitiesListener;
	private boolean hasError;
	private boolean hasWarning;
	private boolean interrupted;
	private IpcProcessLock runningStatus;
	private JobManager jobManager;
	
	/**
	 * Constructor.
	 * 
	 * @param backupManager the {@link WorkingDirCleaner} object used by the checks of this class
	 * @param jobManager the {@link JobManager} this task registers with
	 */
	public IntegrityCheck2(
		WorkingDirCleaner backupManager,
		JobManager jobManager)
	{
		this.hasError = false;
		this.hasWarning = false;
		this.interrupted = false;
		this.runningStatus = null;
		this.jobManager = null;
		
		this.backupManager = backupManager;
		// statusHandler is still null at this point; runCheck and runCheckAll give the listener
		// its event group through setEventGroup before each run.
		this.utilitiesListener = new IntegrityCheckListener(this, jobManager, statusHandler, "Utilities");
		
		this.jobManager = jobManager;
		// Registration pairs with releaseJob, which every run calls in its outer finally.
		this.jobManager.register(this);
	}

	/**
	 * Run integrity check on the specified backup set on the specified destination.
	 * 
	 * @param projectInfo the {@link ProjectInfo} object associated with the destination
	 * @param backupSet the backup set to check
	 * @param destination the cloud specified to run integrity check on
	 * @param isCrcRun set to <b>true</b> to include CRC calculation on the integrity check, otherwise
	 *                 only check whether the files exist on the cloud
	 * @param statusListener the listener to count the warn and error even when the destination integrity
	 *        check launched
	 * @param notifications notification list, not used by the check itself
	 * @param statusHandler the {@link IntegrityCheckLog} which contains the UI component to report
	 *                      progress
	 * @param userPrompt the {@link UserPrompt} implementation to ask user for question
	 */
	public final void runCheck(
		ProjectInfo projectInfo,
		BackupSet backupSet,
		AbstractDestination destination,
		boolean isCrcRun,
		JobListener statusListener,
		ArrayList<String> notifications,
		IntegrityCheckLog statusHandler,
		UserPrompt userPrompt)
	{
		final JobLogger joblogger = new JobLogger();
		this.statusHandler = statusHandler;
		
		ArrayList<BackupSet> backupSets = new ArrayList<BackupSet>();
		backupSets.add(backupSet);
		
		try
		{
			// Clears the flags left by an earlier run, so the end message and its level reflect
			// only this run. This also clears a cancel made between runs.
			this.resetFlags();
			this.utilitiesListener.setEventGroup(statusHandler);
			// Listeners are attached before the start message so they receive it, and removed only
			// after printJobEnd so they receive the end message too.
			joblogger.addListener(this.utilitiesListener);
			joblogger.addListener(statusListener);
			
			// always print start and end message for integrity check
			this.printJobStart(joblogger, backupSets, destination, isCrcRun);
			// << run integrity check on the specified backup set
			this.runningStatus = new IpcProcessLock(backupSet.getIpcDir(), 
				                                    IpcProcessLock.buildLockName(backupSet.getType(), backupSet.getName(), "DATA_INTEGRITY_CHECK_RUNNING_STATUS"), 
				                                    null);
			
			// Another process holds the lock for this backup set, so the check is skipped. The
			// return still passes through the outer finally, so the end message is printed and the
			// job is released.
			if (this.runningStatus.isRunning())
	        {
				final String runningHost = this.runningStatus.getRunningHost();
				final String msg = Messages.getMessage("INT_CHECK_SKIPPED", backupSet.getName(), runningHost);
				joblogger.logIssue("IntegrityCheckManager.runCheck", msg);
				return;
	        }

			
			//set backupset db running status
	    	try
	        {
				// The lock is finished in the finally block even when the check throws, so a
				// failed run does not leave the set marked as running.
				this.runningStatus.start();
				this.runCheckOnDestination(projectInfo, joblogger, backupSet, destination, isCrcRun, 
										   notifications, false, userPrompt);
	        }
			catch (CloudInterruptedException e2)
			{
				// Only interruption is handled here. Any other exception propagates after both
				// finally blocks have run.
				joblogger.logInterrupted("IntegrityCheckManager.integrityCheck", 
					        Messages.getMessage("INT_CHECK_INTERRUPTED"));
			}
			finally
			{
				this.runningStatus.finish();
			}
		}
		finally
		{
			// hasError and hasWarning, set by the listener during the run, decide which end
			// message is printed and at what level.
			this.printJobEnd(joblogger, backupSets, destination, isCrcRun);
			this.releaseJob();
			joblogger.removeListener(this.utilitiesListener);
			joblogger.removeListener(statusListener);
		}
	}
	
	/**
	 * Run integrity check on the specified backup sets on all of their destinations.
	 * 
	 * @param projectInfo the {@link ProjectInfo} object associated with the destination
	 * @param backupSets the backup sets to check
	 * @param isCrcRun set to <b>true</b> to include CRC calculation on the integrity check, otherwise
	 *                 only check whether the files exist on the cloud
	 * @param statusListener the listener to count the warn and error even when the destination integrity
	 *        check launched
	 * @param notifications notification list, not used by the check itself
	 * @param statusHandler the {@link IntegrityCheckLog} which contains the UI component to report
	 *                      progress
	 * @param userPrompt the {@link UserPrompt} implementation to ask user for question
	 */
	public final void runCheckAll(
		ProjectInfo projectInfo,
		ArrayList<BackupSet> backupSets,
		boolean isCrcRun,
		JobListener statusListener,
		ArrayList<String> notifications,
		IntegrityCheckLog statusHandler,
		UserPrompt userPrompt)
	{
		final JobLogger joblogger = new JobLogger();
		this.statusHandler = statusHandler;
		
		try
		{
			this.resetFlags();
			this.utilitiesListener.setEventGroup(statusHandler);
			joblogger.addListener(this.utilitiesListener);
			joblogger.addListener(statusListener);
			
			// always print start and end message for integrity check
			this.printJobStart(joblogger, backupSets, null, isCrcRun);

			
	        try
	        {
		        for (BackupSet backupSet : backupSets)
		        {
		        	// << run integrity check on the specified backup set
		        	this.runningStatus = new IpcProcessLock(backupSet.getIpcDir(), 
		        			                                IpcProcessLock.buildLockName(backupSet.getType(), backupSet.getName(), "DATA_INTEGRITY_CHECK_RUNNING_STATUS"), 
		        			                                null);
		        	// A set that is held elsewhere is skipped, and the sets after it are still
		        	// checked.
		        	if(this.runningStatus.isRunning())
		            {
		            	final String runningHost = this.runningStatus.getRunningHost();
						final String msg = Messages.getMessage("INT_CHECK_SKIPPED", backupSet.getName(), runningHost);
						joblogger.logIssue("IntegrityCheckManager.runCheckAll", msg);
						continue;
		            }
		        	try
			        {
		        		this.runningStatus.start();
		        		for (AbstractDestination destination : backupSet.getDestinationSettings().getDestinations())
				        {
		        			// cancel() sets this flag. It is read only between destinations; the
		        			// check already running is stopped through the verifier instead.
		        			if (this.interrupted)
			                {
			                    throw new CloudInterruptedException("");
			                }
		        			this.runCheckOnDestination(projectInfo, joblogger, backupSet, destination, 
		        	                				   isCrcRun, notifications, false, userPrompt);
				        }
			        }
		        	finally
		        	{
		        		this.runningStatus.finish();
		        	}
		        }
	        }
	        catch (CloudInterruptedException e2)
			{
				joblogger.logInterrupted("IntegrityCheckManager.runCheckAll", Messages.getMessage("INT_CHECK_INTERRUPTED"));
			}
		}
		finally
		{
			this.printJobEnd(joblogger, backupSets, null, isCrcRun);
			this.releaseJob();
			joblogger.removeListener(this.utilitiesListener);
			joblogger.removeListener(statusListener);
		}
	}
	
	private void runCheckOnDestination(
			ProjectInfo projectInfo,
			JobLogger joblogger, 
			BackupSet set, 
			AbstractDestination dest, 
			boolean isCrcRun, 
			ArrayList<String> notifications, 
			boolean vaultLock,
			UserPrompt userPrompt) throws CloudInterruptedException
	{
		joblogger.printStatus(Messages.getMessage("INT_CHECK_START", 
				                             set.getName(), 
				                             dest.getName()));
		try
		{
			// Clears leftover working files for this set and destination before the index is
			// downloaded.
			this.backupManager.clean(set.getWorkingDir(), dest);
			set.getID();
			
			// << 1. Downloads the backup index file
			IndexFile index;
			try
			{
				index = this.openRemoteBackupDb(projectInfo, set, dest, joblogger);
			}
			catch (Exception e)
			{
				joblogger.logIssue("IntegrityCheckManager.integrityCheck", 
							Messages.getMessage("INT_CHECK_DOWNLOAD_IDX_FAILED", 
			                             set.getName(), 
			                             dest.getName()));
				// A CloudException during download is logged only, and the backup data is kept.
				// Any other failure asks the user to remove the data. null is passed as the index,
				// so removal goes by destination.
				if (!(e instanceof CloudException))
				{
					// ask to remove the backup data of this backup set and destination pair
					if (this.removeBackupData(userPrompt, joblogger, set, dest, e, null, projectInfo))
					{
						// remove index
						this.clearIndex(set, dest, projectInfo);
					}
				}
				// The finally block below still prints the finished status.
				return;
			}
			
			// >> 1. Downloads the backup index file
			
			// << 2. Cross check the backup data against the index
			
			// true when the local index is to be cleared afterwards
			boolean verified = false;
			try
            {
	            this.verifier = new BackupDbLogger(index, joblogger);
	            IntegrityCheckStats summary = this.verifier.verify(isCrcRun);
	            // A check is recorded, and the working files cleaned, only when verify returns a
	            // summary.
	            if (summary != null)
	            {
	            	this.backupManager.getRecords().addRecord(set.getID(), set.getName(), set.getType(), TimeUtil.getCurrentDate(),
			            		 		 dest.getId(), dest.getName(), index.getVersion(), 0L, 0L, "CRC");
	            	this.backupManager.clean(set.getWorkingDir(), dest);
	            }
            }
			catch (CloudOperationException e)
			{
				// This ends the check as interrupted. The interruption is rethrown by the outer
				// catch and stops any remaining destinations in runCheckAll.
				throw new CloudInterruptedException("");
			}
            catch (CloudInterruptedException e)
			{
        		verified = true;
				throw e;
			}
            catch (CloudException e)
			{
				// The local index is cleared before the error is rethrown. The outer catch then
				// logs that the check should run later.
				verified = true;
				throw e;
			}
			catch (BackupDataException e)
			{
				// The local index is cleared only if the user confirmed the removal and it
				// finished.
				verified = removeBackupData(userPrompt, joblogger, set, dest, e, index, projectInfo);
			}
			finally
			{
				try
				{
					// clearIndex runs in the inner finally, so the index file is deleted even if
					// release throws.
					index.release(!verified);
				}
				finally
				{
					if (verified)
					{
						this.clearIndex(set, dest, projectInfo);
					}
				}
			}
		}
		catch (CloudInterruptedException e)
		{
			// Rethrown so the generic catch below does not swallow interruption and the caller can
			// stop.
			throw e;
		}
		catch (CloudException e)
		{
			joblogger.logIssue("IntegrityCheckManager.integrityCheck", 
						Messages.getMessage("INT_CHECK_RUN_LATER", 
					               dest.getId(), 
					               ExceptionUtil.getMessage(e)));
		}
		catch (Exception e)
		{
			joblogger.logIssue("IntegrityCheckManager.integrityCheck", 
						Messages.getMessage("INT_CHECK_FAILED", 
					               dest.getId(), 
					               ExceptionUtil.getMessage(e)));
		}
		finally
		{
			joblogger.printStatus(Messages.getMessage("INT_CHECK_FINISHED", 
		                             set.getName(), 
		                             dest.getName()));
		}
	}
	
	/**
	 * Deletes the file named "index" in the working directory of this set and destination pair.
	 */
	private static void clearIndex(
		BackupSet set,
		AbstractDestination dest,
		ProjectInfo projectInfo)
	{
		String pathToWorking = projectInfo.getWorkingDir(set, dest);
		File index = new File(pathToWorking, "index");
		PathUtil.delete(index);
	}

	/**
	 * Asks the user before removing all backup data of the set. Returns true only when the user
	 * confirmed and every delete finished; a failing delete throws out of this method.
	 */
	private boolean removeBackupData(
		UserPrompt userPrompt,
		JobLogger joblogger,
		BackupSet set,
		AbstractDestination dest,
		Exception e,
		IndexFile index,
		ProjectInfo projectInfo) throws CloudException
	{
		String exceptionClass = ExceptionUtil.getMessage(e);
		userPrompt.ask(2, Messages.getMessage("INT_CHECK_CONFIRM_REMOVE", dest.getName(), set.getName(), exceptionClass), true);
		if (!userPrompt.isConfirmed())
		{
			// not to remove the backup data
			joblogger.printStatus(Messages.getMessage("INT_CHECK_DELETE_SKIPPED", set.getID(), dest.getId()));
			return false;
		}
		
		if (index != null)
		{
			// delete the backup data on every cloud listed in the index
			for (int i = 0; ; i ++)
			{
				CloudDestinationSet destSet = index.getDestinationSet();
				CloudManager manager;
				try
				{
					manager = destSet.getManager(i);
				}
				catch (IndexOutOfBoundsException eoob)
				{
					break;
				}
				// The message names the destination being checked, not the cloud at index i.
				String msg = Messages.getMessage("INT_CHECK_DELETING_ALL", set.getID(), dest.getId());
				joblogger.printStatus(msg);
				joblogger.printDetail(msg);
				manager.deleteDirectory(BackupSetIndex.filesDirOf(set.getID()));
				msg = Messages.getMessage("INT_CHECK_DELETED_ALL", set.getID(), dest.getId());
				joblogger.printStatus(msg);
				joblogger.printDetail(msg);
			}
		}
		else if (dest instanceof PooledDestination)
		{
			// for integrity check, the whole backup data of the pooled cloud should be deleted.
			PooledDestination pooledDest = (PooledDestination) dest;
			// Deletes on every member. The messages use the pooled destination's id, not the
			// member's id.
			for (AbstractDestination subDest : pooledDest.getDestinations())
			{
				String msg;
				CloudManager manager = createCloudManager(projectInfo, set, subDest, joblogger);
				try
				{
					msg = Messages.getMessage("INT_CHECK_DELETING_ALL", set.getID(), dest.getId());
					joblogger.printStatus(msg);
					joblogger.printDetail(msg);
					manager.deleteDirectory(BackupSetIndex.filesDirOf(set.getID()));
					msg = Messages.getMessage("INT_CHECK_DELETED_ALL", set.getID(), dest.getId());
					joblogger.printStatus(msg);
					joblogger.printDetail(msg);
				}
				finally
				{
					// Closed even when deleteAll throws.
					manager.close();
				}
			}
		}
		else
		{
			CloudManager manager = createCloudManager(projectInfo, set, dest, joblogger);
			try
			{
				String msg = Messages.getMessage("INT_CHECK_DELETING_ALL", set.getID(), dest.getId());
				joblogger.printStatus(msg);
				joblogger.printDetail(msg);
				manager.deleteDirectory(BackupSetIndex.filesDirOf(set.getID()));
				msg = Messages.getMessage("INT_CHECK_DELETED_ALL", set.getID(), dest.getId());
				joblogger.printStatus(msg);
				joblogger.printDetail(msg);
			}
			finally
			{
				manager.close();
			}
		}
		return true;
	}

	/**
     * User has cancelled the integrity check operation.
     */
    public final void cancel()
    {
    	this.interrupted = true;
    	// Before the first verify there is no verifier, so only the flag is set. runCheckAll acts
    	// on the flag between destinations.
    	if (this.verifier == null)
    	{
    		return;
    	}
    	
		this.verifier.cancel();
		this.verifier.getMonitor().abort(Messages.getMessage("INT_CHECK_USER_INTERRUPTED"));
    }

    /**
     * Returns the logger which the integrity check related information is redirected to.
     * 
     * @return the logger which the integrity check related information is redirected to. May be null.
     */
    public final IntegrityCheckLog getStatusHandler()
	{
        return this.statusHandler;
	}

	protected final void releaseJob()
	{
		 // Releases under the fixed name "IntegrityCheck" whichever method ran.
		 this.jobManager.release("IntegrityCheck");
	}

	/**
	 * Marks progress as stopped.
	 */
	public final void stopProgress()
	{
		if (this.statusHandler == null)
		{
			return;
		}
		
		this.statusHandler.stopProgress();
	}
	
	private void resetFlags()
	{
		this.hasError = false;
		this.hasWarning = false;
		this.interrupted = false;
	}
	
	private void printJobStart(
		JobLogger jobLogger,
		ArrayList<BackupSet> backupSets, 
		AbstractDestination dest, 
		boolean isCrcRun)
	{
		String msg = "";
		// More than one set gives a summary message. Otherwise a null dest means all destinations
		// of the one set. The list must not be empty, or get(0) throws.
		if (backupSets.size() > 1)
		{
			msg = Messages.getMessage("INT_CHECK_ALL_BS_START", crcStatusText(isCrcRun));
		}
		else
		{
			BackupSet backupSet = backupSets.get(0);
			if (backupSet != null)
			{
				if (dest != null)
				{
					msg = Messages.getMessage("INT_CHECK_ONE_DEST_START", backupSet.getName(), backupSet.getID(), 
							             dest.getName(), dest.getId(), crcStatusText(isCrcRun));
				}
				else
				{
					msg = Messages.getMessage("INT_CHECK_ALL_DEST_SRART", backupSet.getName(), backupSet.getID(), crcStatusText(isCrcRun));
				}
			}
		}
		jobLogger.logInfo("IntegrityCheckManager.printJobStart", msg);;
	}
	
	private void printJobEnd(
			JobLogger jobLogger,
			ArrayList<BackupSet> backupSets, 
			AbstractDestination dest, 
			boolean isCrcRun)
		{
			String msg1 = "";
			String msg2 = "";
			// Error takes precedence over warning, and warning over OK. For example, if both flags
			// are set, the ERROR text is used and the log level is ERROR.
			if (backupSets.size() > 1)
			{
				msg1 = this.hasError ? Messages.getMessage("INT_CHECK_ALL_BS_ERROR", crcStatusText(isCrcRun))
						: this.hasWarning ? Messages.getMessage("INT_CHECK_ALL_BS_WARN", crcStatusText(isCrcRun))
								: Messages.getMessage("INT_CHECK_ALL_BS_OK", crcStatusText(isCrcRun));
				msg2 = Messages.getMessage("INT_CHECK_ALL_BS_COMPLETED", crcStatusText(isCrcRun));
			}
			else
			{
				BackupSet backupSet = backupSets.get(0);
				if (backupSet != null)
				{
					if (dest != null)
					{
						msg1 = this.hasError ? Messages.getMessage("INT_CHECK_ONE_DEST_ERROR", backupSet.getName(), backupSet.getID(), dest.getName(), dest.getId(), crcStatusText(isCrcRun))
								: this.hasWarning ? Messages.getMessage("INT_CHECK_ONE_DEST_WARN", backupSet.getName(), backupSet.getID(), dest.getName(), dest.getId(), crcStatusText(isCrcRun))
										: Messages.getMessage("INT_CHECK_ONE_DEST_OK", backupSet.getName(), backupSet.getID(), dest.getName(), dest.getId(), crcStatusText(isCrcRun));
						msg2 = Messages.getMessage("INT_CHECK_ONE_DEST_COMPLETED", backupSet.getName(), backupSet.getID(), 
					             dest.getName(), dest.getId(), crcStatusText(isCrcRun));
					}
					else
					{
						msg1 = this.hasError ? Messages.getMessage("INT_CHECK_ALL_DEST_ERROR", backupSet.getName(), backupSet.getID(), crcStatusText(isCrcRun))
								: this.hasWarning ? Messages.getMessage("INT_CHECK_ALL_DEST_WARN", backupSet.getName(), backupSet.getID(), crcStatusText(isCrcRun))
										: Messages.getMessage("INT_CHECK_ALL_DEST_OK", backupSet.getName(), backupSet.getID(), crcStatusText(isCrcRun));
						msg2 = Messages.getMessage("INT_CHECK_ALL_DEST_COMPLETED", backupSet.getName(), backupSet.getID(), crcStatusText(isCrcRun));
					}
				}
			}
			String eventLvl = "INFO";
			if (this.hasError)
			{
				eventLvl = "ERROR";
			}
			else if (this.hasWarning)
			{
				eventLvl = "WARN";
			}
			jobLogger.logWithLevel("IntegrityCheckManager.printJobEnd", msg1, eventLvl);;
			jobLogger.logSummary("IntegrityCheckManager.printJobEnd", msg2);;
		}
	
	private static String crcStatusText(boolean isCrcRun)
	{
		return isCrcRun ? Messages.getMessage("INT_CHECK_CRC_ENABLED") : Messages.getMessage("INT_CHECK_CRC_DISABLED");
	}

	/**
	 * Records that a warning was reported during the check.
	 */
	static boolean markWarning(IntegrityCheck2 integrityCheck, boolean value)
	{
		integrityCheck.hasWarning = true;
		return true;
	}

	/**
	 * Records that an error was reported during the check.
	 */
	static boolean markError(IntegrityCheck2 integrityCheck, boolean value)
	{
		integrityCheck.hasError = true;
		return true;
	}
}
