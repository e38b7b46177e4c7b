/*
 * Runs a cloud-destination backup whose stops arrive as backup set events: the constructor
 * attaches a BackupStopListener2, which calls changeState to move this task to STOPPED with a
 * reason key. Most pipeline hooks are empty or return fixed values (no file stage, no shadow copy,
 * no sources), so the work left is deciding on upload and clearing the spool area. Those decisions
 * consult the shared job while holding its lock. The spool area is cleared by one of two paths,
 * chosen by the backup set's delete-temp-file setting.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.ArrayUtil;
import com.alrero.backupcmd.EventDrivenUploadRequest;
import com.alrero.backupcmd.JobStatus;
import com.alrero.backupcmd.LogEntry;
import com.alrero.backupcmd.UploadRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;

/**
 * Event driven B/S.
 */
public abstract class EventDrivenBackupTask extends CloudDestinationBackup implements com.ixdaria.afc.util.Task
{
	/**
	 * Built during field initialization with a reference to this task; it only takes effect once
	 * the constructor adds it to the event source.
	 */
	private EventListener	stopListener	= new BackupStopListener2(this);
	private com.ixdaria.afc.util.FileCleaner		fileCleaner		= new com.ixdaria.afc.util.FileCleaner();
	protected File			spoolArea;

	/** The folder the task backs up (its spool area), under the name the system backup tasks use. */
	protected File			file;

	public EventDrivenBackupTask(com.ixdaria.obc.core.profile.BackupSetType backupSet, String jobId, String jobType,
			BackupSetEvent backupEvent, String runId, CloudBackupSetCommand baseCmd,
			AbstractDestination destination, File spoolArea) throws IOException
	{
		super(backupSet, jobId, jobType, backupEvent, runId, baseCmd, destination);
		this.spoolArea = spoolArea;
		this.file = spoolArea;
		// From this point on, stop events can change the task's state even before prepareBackup or
		// executeBackup runs.
		backupEvent.addListener(this.stopListener);
	}

	protected final void logStartBackup()
	{
		return;
	}

	protected final void logStartMessages()
	{
		return;
	}

	protected final boolean isFileStageEnabled()
	{
		return false;
	}

	protected final boolean isUploadEnabled()
	{
		// Holding the job's lock keeps this check consistent with other tasks sharing the same job
		// and destination checks.
		synchronized (this.job)
		{
			if (CloudBackupSetCommand.isEnabled(this.job)) return false;
			return this.job.checkRunPostUpload(destination.getId());
		}
	}

	protected final boolean isShadowEnabled()
	{
		return false;
	}

	protected final void stopShadowCopy()
	{
		synchronized (this.job)
		{
			// Only a call for which the job reports true for this destination clears the spool
			// area; every other call returns with the folder untouched.
			if (!this.job.checkRunEndShadowCopy(destination.getId()))
			{
				return;
			}
			clearSpoolArea();
		}
	}

	protected final boolean checkEnabled(ArrayUtil type)
	{
		return type != null && "UPLOAD".equals(type.getKey());
	}

	protected final void startStatusTasks()
	{
		return;
	}

	// Scans the job log: the first error ends the run with an error status, warnings set a warning status.
	protected boolean canStartBackup()
	{
		boolean result = true;
		ArrayList errorList = new ArrayList();
		// Reads the whole log: start 0, a limit of Integer.MAX_VALUE and an empty filter. For a
		// log holding a warn entry and then an erro entry, the status becomes
		// SUCCESS_WITH_WARNING, then SUCCESS_WITH_ERROR, and the scan stops there.
		this.jobLogger.collectEntries(errorList, 0, Integer.MAX_VALUE, "");
		for (LogEntry err : (ArrayList<LogEntry>) errorList)
		{
			if ("erro".equals(err.level))
			{
				// A WarningTolerantTask still gets the error status but is allowed to start.
				if (!(this instanceof WarningTolerantTask)) result = false;
				transitionState(JobStatus.SUCCESS_WITH_ERROR, "BS_STOP_SUCCESS_WITH_ERROR");
				break;
			}
			else if ("warn".equals(err.level))
			{
				transitionState(JobStatus.SUCCESS_WITH_WARNING, "BS_STOP_SUCCESS_WITH_WARNING");
			}
		}
		return result;
	}

	protected final ArrayList collectSources(com.ixdaria.obc.core.profile.BackupSetType backupSet)
	{
		return new ArrayList(1);
	}

	protected void clearSpoolArea()
	{
		if (!this.backupSet.isDeleteTempFile())
		{
			fileCleaner.removeFiles(spoolArea, this.startTime, true);
		}
		else
		{
			// This branch announces the deletion on the backup event, the local log, the task log
			// and the server log before removing anything.
			String deleting = this.messages.getMessage("BS_DELETE_TEMP_FILE");
			com.ixdaria.afc.event.LogBackupEvent resourceEvent = new com.ixdaria.afc.event.LogBackupEvent();
			String dirPath = spoolArea.getAbsolutePath();
			resourceEvent.path = dirPath;
			this.backupEvent.fireLogBackupEvent(resourceEvent);
			String msg = this.messages.getMessage("BS_GENERAL_MSG", deleting, dirPath);
			this.backupEvent.fireLogLocalInfoEvent(msg);
			this.logInfo((Object) msg);
			this.backupEvent.fireLogServerInfoEvent(msg);
			fileCleaner.deleteFiles(spoolArea, true, this.startTime + 1L);
		}
	}

	protected UploadRequest createUploader()
	{
		// The uploader receives the same start time and spool area that clearSpoolArea works on.
		return new EventDrivenUploadRequest(this.messages, this.backupSet, this.backupEvent, this.startTime, true,
				this.workingDir, this.spoolArea);
	}

	protected final void sendStartPipe()
	{
		return;
	}

	/** Changes the task's state for its stop listener (transitionState). */
	static boolean changeState(EventDrivenBackupTask task, JobStatus status, String message)
	{
		// Static package entry used by BackupStopListener2; returns whatever transitionState
		// reports.
		return task.transitionState(status, message);
	}

	public final void executeBackup()
	{
		super.executeBackup();
	}

	public void fireInterrupted()
	{
		super.fireInterrupted();
	}

	public final void prepareBackup()
	{
		super.prepareBackup();
	}
}
