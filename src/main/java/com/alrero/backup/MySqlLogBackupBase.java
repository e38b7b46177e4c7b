/*
 * Runs the log step of a MySQL job. run refuses to start without the snapshot folder and otherwise
 * proceeds through BackupFileCmd.run. startBackup builds the engine, lets the subclass set up the
 * file handler, collects the dumps through the subclass task and passes to the engine only those
 * the handler neither skips nor excludes. The constructor copies BackupFileCmd's project, profile
 * URL, log path, job name and temp folder into the engine fields, and hooks logStore onto the
 * job's event.
 */
package com.alrero.backup;

import com.alrero.backupcmd.JobStatus;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackup;
import com.ixdaria.obc.core.bset.file.FileBackupSettings;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The step of a MySQL job that backs up the dumps of the database step (its spool folder, the
 * snapshot) to the destination as a file backup does: the task collects the dumps, the file
 * handler drops those that failed to spool, the engine backs up the rest. The job's messages are
 * kept in its log store, where validateDestination finds the spool errors. Without a snapshot
 * (the database step was refused) nothing is backed up.
 */
public abstract class MySqlLogBackupBase extends BackupFileCmd implements com.ixdaria.afc.util.Interruptible
{
	protected final File spoolDir;
	protected final String backupJob;
	protected final BackupSetEvent backupEvent;
	protected final ProjectInfo profile;
	protected final ObcRes messages = ProjectInfo.getResources();
	protected final FileBackupSettings backupContext = new FileBackupSettings(false);
	protected final SpoolLogEntry.Store logStore = new SpoolLogEntry.Store();
	// what the engine is made of: the job, its log, its name, the destination's cache folder and the temp folder
	protected final String engineOptions;
	protected final String engineSettings;
	protected final String engineStats;
	protected File engineListener;
	protected final String tempDir;
	protected FileBackup fileHandler;

	protected MySqlLogBackupBase(BackupSet bset, String logPath, String backupType, BackupSetEvent event, String jobId,
			BackupJobConfig config, AbstractDestination destination, File snapshot) throws IOException
	{
		super(bset, logPath, backupType, event, jobId, config, destination);
		spoolDir = snapshot;
		backupJob = jobId;
		backupEvent = event;
		profile = projectContext;
		engineOptions = profileUrl;
		engineSettings = logPath;
		engineStats = jobName;
		tempDir = tempFolder;
		// Registered in the constructor so that messages from the whole job, spool errors
		// included, reach logStore.
		event.addListener(logStore);
	}

	protected abstract void initHandler(boolean isMultiThread);

	protected abstract BackupFileCollector createTask();

	public void run()
	{
		if (!spoolDir.isDirectory())
		{
			// A missing snapshot means the database step was refused, so the job ends in error
			// without calling super.run.
			synchronized (resultHolder) { resultHolder.result = JobStatus.ERROR; }
			return;
		}
		super.run();
	}

	/** Backs up the collected dumps that the handler keeps, with the destination's cache folder loaded. */
	protected void startBackup(String type)
	{
		// A cancelled job builds no engine and backs up nothing.
		if (isCancelled())
		{
			return;
		}
		// Set before createBackupEngine so that it holds the destination's cache folder while the
		// engine is built.
		engineListener = cacheFolder;
		createBackupEngine();
		// Runs after the engine exists; false asks for a handler that is not multi-threaded.
		initHandler(false);
		ArrayList<String> files = new ArrayList<String>();
		createTask().collect(files);
		ArrayList<String> sources = new ArrayList<String>();
		for (String f : files)
		{
			// Relies on initHandler having set fileHandler. A dump the handler skips or excludes
			// is neither announced nor backed up.
			if (!fileHandler.isSkipped(f) && !fileHandler.isExcluded(f))
			{
				backupEngine.onBackupFile(f, type);
				sources.add(f);
			}
		}
		// The engine receives only the kept paths, each already announced through onBackupFile.
		backupEngine.run(remoteFile, type, sources);
	}
}
