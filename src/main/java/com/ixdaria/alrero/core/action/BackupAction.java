/*
 * Holds the arguments of one backup job and, in run, passes them to a CloudBackupSetCommand, which
 * does the work on the calling thread. A positive cdpInterval overrides the job type, the delta
 * mode and the clean-up. running reports whether a run is in progress.
 */
package com.ixdaria.alrero.core.action;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.action.cloud.CloudBackupSetCommand;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.core.backup.file.ApplicationManager;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A backup job of the screens: runs the set against the destinations of the given events through
 * the backup command (CloudBackupSetCommand), as the scheduler's job does. A CDP interval above
 * zero makes it a CDP job; the delta mode and the clean-up follow the set's own settings there.
 */
public class BackupAction
{
	private final BackupSet backupSet;
	private final String jobName;
	private final String backupType;
	private final String deltaMode;
	private final boolean cleanupEnabled;
	private final List<BackupSetEvent> events;
	private final long cdpInterval;
	/**
	 * Volatile so that other threads calling isRunning see the current value.
	 */
	private volatile boolean running = false;

	public BackupAction(ApplicationManager applicationManager, BackupSet backupSet, String jobName, String backupType,
		List<BackupSetEvent> events, String deltaMode, boolean cleanupEnabled, long cdpInterval, Object options)
	{
		this.backupSet = backupSet;
		this.jobName = jobName;
		this.backupType = backupType;
		this.deltaMode = deltaMode;
		this.cleanupEnabled = cleanupEnabled;
		this.events = events;
		this.cdpInterval = cdpInterval;
	}

	public List<BackupSetEvent> getBackupSetEvents()
	{
		return events;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void run()
	{
		running = true;
		try
		{
			// A cdpInterval above zero passes the type "CDP", an empty delta mode and clean-up
			// off. A value of 0 or less passes backupType, deltaMode and cleanupEnabled as given.
			// The events are copied into a new list, and the cast throws if the set is not a
			// BackupSetType.
			new CloudBackupSetCommand(null, (BackupSetType) backupSet, jobName, cdpInterval > 0 ? "CDP" : backupType,
				new ArrayList<BackupSetEvent>(events), cdpInterval > 0 ? "" : deltaMode, cdpInterval > 0 ? false : cleanupEnabled,
				System.currentTimeMillis(), null).run();
		}
		finally
		{
			// Reset even when the command throws.
			running = false;
		}
	}
}
