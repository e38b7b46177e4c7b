package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogEvent;
import com.ixdaria.obc.core.bset.file.CloudFileBackupBase;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.ArrayUtil;
import com.alrero.backupcmd.FileBackupWriter;
import com.alrero.backupcmd.MSSvr08BackupSetIpcThread;
import com.alrero.backupcmd.StatusUpdater;
import com.alrero.backupcmd.UploadRequest;
import com.alrero.backupcmd.UploadRequestImpl;

import java.io.File;
import java.io.IOException;

/**
 * A subclass of
 * <code>EventDrivenBackupTask</code> for backup file system.
 */
public class CloudFileBackupTask extends EventDrivenBackupTask
{
	private MSSvr08BackupSetIpcThread	runningStatus;

	private CloudBackupCoordinator coordinator;

	public CloudFileBackupTask(BackupSetType backupSetType, String jobId, String jobType, BackupSetEvent event, String jobExecutor,
	                           CloudBackupCoordinator parentCommand, File cleanupFile, AbstractDestination destination)
			throws IOException
	{
		// The cleanup file becomes the file this task backs up.
		super(backupSetType, jobId, jobType, event, jobExecutor, parentCommand.jobContext, destination, cleanupFile);
		coordinator = parentCommand;
	}

	/**
	 * pass the interrupt event up to parent object
	 */
	public final void fireInterrupted()
	{
		coordinator.interrupt();
	}

	/**
	 * also creates the running status object
	 */
	protected final void initWorkers()
	{
		super.initWorkers();
		// Built from the same type, id and suffix that getRunningStatus passes to StatusUpdater.
		String backupSetId = MSSvr08BackupSetIpcThread.buildStatusKey(backupSetType.getType(), backupSetType.getId(), "BACKUP_WINDOWS_RUNNING_STATUS");
		runningStatus = new MSSvr08BackupSetIpcThread(jobRequest, backupSetId, backupEvent);
	}

	/**
	 * Deletes the temporary backup files when the backup set asks for it.
	 */
	protected final void afterUpload()
	{
		// When temp deletion is off, the backup set cleanup below is skipped as well.
		if (!backupSetType.isDeleteTempFile())
		{
			// no cleanup requested
			return;
		}
		// delete the temporary files
		String logMessage = messages.getMessage("BS_DELETE_TEMP_FILE");
		LogEvent logEvent = new LogEvent();
		// The location is logged as its own entry and also inserted into the general message.
		logEvent.text = coordinator.backupSet.getLocation();
		backupEvent.fireLogBackupEvent(logEvent);
		logMessage = messages.getMessage("BS_GENERAL_MSG", logMessage, logEvent.text);
		backupEvent.fireLogLocalInfoEvent(logMessage);
		logInfo(logMessage);
		backupEvent.fireLogServerInfoEvent(logMessage);

		coordinator.backupSet.cleanup();
	}

	/**
	 * creates the request generator of the file backup
	 */
	protected final void createRequestGenerator()
	{
		requestGenerator = new CloudFileBackupBase(backupEvent, backupSetType, jobName, fileQueue, jobRequest, backupType, cloudSettings, workingDir);
	}

	/**
	 * create an instance of file backup worker
	 */
	protected final void createBackupWriter(boolean showProgress)
	{
		fileBackup = new FileBackupWriter(jobRequest, backupSetType, remoteFileListing, backupEvent, requestGenerator, workingDir);
	}

	/**
	 * returns the key of the running status
	 */
	protected final String getRunningStatus()
	{
		return StatusUpdater.getStatusKey(backupSetType.getType(), backupSetType.getId(), "BACKUP_WINDOWS_RUNNING_STATUS");
	}

	/**
	 * combines the result of the file backup with that of the running status
	 */
	protected final boolean collectSources(ArrayUtil item)
	{
		boolean fileResult = super.checkEnabled(item);
		// Before initWorkers runs, runningStatus is null and counts as not enabled.
		boolean imageResult = (runningStatus == null ? false : checkWorkerEnabled(runningStatus, item));
		// Returns true if either the file check or the running-status check passes.
		if (!fileResult && !imageResult)
		{
			return false;
		}
		return true;
	}

	/**
	 * create an instance of request uploader
	 */
	protected final UploadRequest createUploader()
	{
		return new UploadRequestImpl(messages, backupSetType, backupEvent, startTime, true, coordinator.backupSet, workingDir, file);
	}

	protected final void completeProfile()
	{
	}
}
