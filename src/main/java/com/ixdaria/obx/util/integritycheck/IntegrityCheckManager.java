/*
 * Each check call builds a fresh IntegrityCheck2 through start and remembers it as the running
 * check; interrupt, called from another thread, cancels whichever check was started last. The
 * screen's listener sees the check's messages through a JobListenerAdapter that turns each info,
 * warning or error into the matching log event. A UserPrompt answers every question the check asks
 * with the repair flag.
 */
package com.ixdaria.obx.util.integritycheck;

import com.alrero.backup.JobListenerAdapter;
import com.alrero.backup.JobManager;
import com.alrero.backup.UserPrompt;
import com.alrero.backup.WorkingDirCleaner;
import com.alrero.backupcmd.AppConfig;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.JobEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.util.integritycheck.IntegrityCheck2;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * The data integrity check as the screens run it: the project's check (IntegrityCheck2) on backup
 * sets or one destination, its messages passed to the screen's listener as log events; data the check finds orphaned is removed only when the repair flag is set.
 */
public class IntegrityCheckManager
{
	private final ProjectInfo project;
	/**
	 * Volatile because interrupt reads it from a thread other than the one running the check.
	 */
	private volatile IntegrityCheck2 running;

	public IntegrityCheckManager(ProjectInfo project)
	{
		this.project = project;
	}

	public void checkBackupSets(AppConfig config, List<BackupSet> backupSets, String sessionId, IntegrityCheck$Mode mode,
		boolean checkData, boolean repair, EventListener listener, List<String> backupSetIds, IntegrityCheckLogger logger, Object options)
	{
		ArrayList<com.ixdaria.obc.core.profile.BackupSet> sets = new ArrayList<>();
		// Each set must really be the core profile type the check takes; any other implementation
		// makes the cast throw ClassCastException before the check starts.
		for (BackupSet set : backupSets)
		{
			sets.add((com.ixdaria.obc.core.profile.BackupSet) set);
		}
		// start sets the running reference before this run begins, so interrupt reaches this run.
		start().runCheckAll(project, sets, checkData, forward(listener), new ArrayList<String>(), logger.log, prompt(repair));
	}

	public void checkDestination(AppConfig config, BackupSet backupSet, AbstractDestination destination, String sessionId, IntegrityCheck$Mode mode,
		boolean checkData, boolean repair, EventListener listener, List<String> backupSetIds, IntegrityCheckLogger logger, Object options)
	{
		start().runCheck(project, (com.ixdaria.obc.core.profile.BackupSet) backupSet, destination, checkData, forward(listener),
			new ArrayList<String>(), logger.log, prompt(repair));
	}

	/** Stops the check that runs now, if any. */
	public void interrupt(AppConfig config)
	{
		// Read once into a local, so the null test and cancel see the same check even if a new run
		// starts meanwhile.
		IntegrityCheck2 check = running;
		if (check != null)
		{
			check.cancel();
		}
	}

	private IntegrityCheck2 start()
	{
		// The job manager works in the log folder of the project's home.
		running = new IntegrityCheck2(new WorkingDirCleaner(project), new JobManager(new File(project.getHomeDir(), "log")));
		return running;
	}

	/** The check's messages as log events of the screen's listener. */
	private static JobListenerAdapter forward(EventListener listener)
	{
		// One event object per run, carrying the screen's listener.
		BackupSetEvent event = new BackupSetEvent();
		event.addListener(listener);
		return new JobListenerAdapter()
		{
			@Override
			public void onInfoEvent(JobEvent e)
			{
				// Each kind keeps its level: info to info, warning to warning, error to error;
				// other job events are left to the adapter's defaults.
				event.fireLogInfoEvent(e.getContent());
			}

			@Override
			public void onWarnEvent(JobEvent e)
			{
				event.fireLogWarnEvent(e.getContent());
			}

			@Override
			public void onErrorEvent(JobEvent e)
			{
				event.fireLogErrorEvent(e.getContent());
			}
		};
	}

	private static UserPrompt prompt(boolean repair)
	{
		return new UserPrompt()
		{
			// Questions are not shown; the check learns the answer from isConfirmed.
			public void ask(int kind, String question, boolean defaultAnswer)
			{
			}

			public boolean isConfirmed()
			{
				// Every question gets the same answer, the repair flag captured when the prompt
				// was made.
				return repair;
			}
		};
	}
}
