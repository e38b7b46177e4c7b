package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogEvent;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.JobAbortException;
import com.alrero.backupcmd.JobCancelException;
import com.alrero.backupcmd.JobStatus;
import com.alrero.backupcmd.LineListener;
import com.alrero.backupcmd.SpoolFailureTask;

import java.io.File;
import java.io.IOException;
import java.util.EventListener;

/**
 * An object of this class will be responsible to perform the remote system
 * backup part of a specified backup job.
 */
public class SystemBackupTask extends CdpSupport
{
	/**
	 * Created with the field, but registered only while executeBackup runs.
	 */
	private EventListener privateListener = new BackupStopListener(this);

	private CloudBackupCoordinator coordinator;

	public SystemBackupTask(BackupSetType backupSetType, String jobId, String jobType, BackupSetEvent event, String jobExecutor,
	                        CloudBackupCoordinator parentCommand, AbstractDestination destination) throws IOException

	{
		super(backupSetType, jobId, jobType, event, jobExecutor, parentCommand.jobContext, destination);
		coordinator = parentCommand;
		// backupSet must be non-null here, because the task's file is taken from its path.
		String source = coordinator.backupSet.getPath();
		file = new File(source);
	}

	/**
	 * pass the interrupt event up to parent object
	 */
	public final void fireInterrupted()
	{
		coordinator.interrupt();
	}

	/**
	 * The backup process implemented in this method will execute the remote
	 * system backup utility and collect its output for error reporting. Here,
	 * a <code>BackupMessageListener</code> will translate informational
	 * messages and pass the translated messages to the backup event.
	 */
	protected final void executeBackup()
	{
		// The finally block at the end removes this listener on every exit, including the early
		// return for an unknown type.
		backupEvent.addListener(privateListener);
		try
		{
			if (coordinator.backupSet != null)
			{
				// Cleans the backup set before the run; CloudFileBackupTask runs the same cleanup
				// after upload when temp deletion is on.
				coordinator.backupSet.cleanup();
			}

			if (!isInterrupted())
			{
				try
				{
					connectNetworkPath(backupSetType, file.getAbsolutePath());
				}
				catch (RuntimeException e)
				{
					// A failed network connection is only logged, and the backup still goes ahead.
					logInfo("[erro] " + e.getMessage());
				}

				// Records whether privileges were switched off here, so the finally block
				// re-enables them only in that case.
				boolean changed = false;
				if (privileges.isEnabled())
				{
					changed = privileges.setEnabled(false);
				}

				if (coordinator.backupSet != null)
				{
					String listenerMessage;
					String endMessage;
					String outputKey;
					// The set type selects the start, end and output message keys; any other type
					// logs an error and returns without running a backup.
					if ("Microsoft Windows System Backup".equals(backupSetType.getType()))
					{
						listenerMessage = messages.getMessage("BS_MSWIN_SYSTEM_BACKUP_START", coordinator.backupSet.getLocation());
						endMessage = messages.getMessage("BS_MSWIN_SYSTEM_BACKUP_END");
						outputKey = "BS_MSWIN_SYSTEM_BACKUP_OUTPUT";
					}
					else if ("System State".equals(backupSetType.getType()))
					{
						listenerMessage = messages.getMessage("BS_SYS_STATE_BACKUP_START", coordinator.backupSet.getLocation());
						endMessage = messages.getMessage("BS_SYS_STATE_BACKUP_END");
						outputKey = "BS_SYS_STATE_BACKUP_OUTPUT";
					}
					else
					{
						String description = messages.getMessage("NO_SELECTED_MS_SERVER_SYS_BACKUP");
						logInfo(description);
						backupEvent.fireLogLocalErrorEvent(description);
						return;
					}

					BackupMessageListener backupMsgListener = new BackupMessageListener(this, backupEvent, messages, outputKey, listenerMessage);
					LineListener stdioListener = new LineListener();
					stdioListener.addListener(backupMsgListener);

					try
					{
						LogEvent logEvent = new LogEvent();
						logEvent.text = "";
						backupEvent.fireLogBackupEvent(logEvent);
						backupEvent.fireLogLocalInfoEvent(listenerMessage);
						logInfo(listenerMessage);
						backupEvent.fireLogServerInfoEvent(listenerMessage);

						int returnCode = runBackup(backupSetType, coordinator.backupSet, stdioListener);

						// A negative return code means failure; if the task was interrupted, it
						// ends quietly as a stop with no error report.
						if (returnCode < 0)
						{
							if (isInterrupted())
							{
								throw new InterruptedException("");
							}
							// Holds the translated last stderr line, or an empty string if the
							// process wrote none.
							String errorMsg = backupMsgListener.getError();
							// fall back to a generic error when the output gave none
							if ("".equals(errorMsg))
							{
								errorMsg = messages.getMessage(outputKey, "[Error]");
							}
							throw new IOException(errorMsg);
						}

						logEvent = new LogEvent();
						logEvent.text = "";
						backupEvent.fireLogBackupEvent(logEvent);
						backupEvent.fireLogLocalInfoEvent(endMessage);
						logInfo(endMessage);
						backupEvent.fireLogServerInfoEvent(endMessage);
					}
					catch (InterruptedException e)
					{
						// stopped
					}
					catch (IOException e)
					{
						logError(e.getMessage());
						backupEvent.fireLogLocalErrorEvent(e.getMessage());
						SpoolFailureTask.reportFailure(backupSetType, messages, backupEvent);
					}
					catch (JobAbortException e)
					{
						// An abort is only logged as a warning naming the destination drive; no
						// failure is reported.
						String warnMsg = messages.getMessage("BS_MSWIN_SYSTEM_DESTDRIVE_TYPE_NOT_SUPPORTED", coordinator.backupSet.getDestinationDrive());
						logWarn(warnMsg);
					}
					catch (JobCancelException e)
					{
						// A cancel reports a failure but logs no message of its own.
						SpoolFailureTask.reportFailure(backupSetType, messages, backupEvent);
					}
					finally
					{
						stdioListener.removeListener(backupMsgListener);
						if (changed)
						{
							privileges.setEnabled(true);
						}
					}
				}
			}
		}
		finally
		{
			backupEvent.removeListener(privateListener);
		}
	}

	/**
	 * Moves the task into the given state when the user stops the job.
	 */
	static boolean stopByUser(SystemBackupTask instance, JobStatus status, String message)
	{
		// Returns the result of transitionState unchanged; the other stop helpers below do the
		// same.
		return instance.transitionState(status, message);
	}

	/**
	 * Moves the task into the given state when the quota is exceeded.
	 */
	static boolean stopByQuota(SystemBackupTask instance, JobStatus status, String message)
	{
		return instance.transitionState(status, message);
	}

	/**
	 * Moves the task into the given state when the scheduler stops the job.
	 */
	static boolean stopByScheduler(SystemBackupTask instance, JobStatus status, String message)
	{
		return instance.transitionState(status, message);
	}

	/**
	 * Moves the task into the given state when the job is still running.
	 */
	static boolean stillRunning(SystemBackupTask instance, JobStatus status, String message)
	{
		return instance.transitionState(status, message);
	}
}
