/*
 * Base of the task that uploads one version of a file. The constructor copies from the setup what
 * the task reads during the upload: it takes the session context from the setup when none is
 * given, the job id from that context, and the log locale from the profile. The cancelled flag,
 * the retry and transfer counts and the temp-file naming are the state subclasses work with.
 * cancel only sets the flag, so a subclass's upload has to read the flag for cancel to take
 * effect.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.adt.Profile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.util.Locale;

/**
 * The upload of one version of a backup file, made by its backup file (BackupRequestSetup): the
 * set it belongs to (indexMetadata), the job's events and progress counters, the managers the
 * item is read through, and the state of the task (cancelled, retries, transfers).
 */
public abstract class BackupRequestTask
{
	/** The threads that report the progress of large uploads. */
	protected static final ThreadGroup threadGroup = new ThreadGroup("BackupRequestTask");

	/** The backup file the task works for. */
	protected final BackupRequestSetup setup;
	/** The record of the version to upload. */
	protected final BackupFileLocal templateLocal;
	/**
	 * Must not be null, because the constructor reads its locale.
	 */
	protected final Profile profile;
	/**
	 * Reads the items' data and attributes.
	 */
	protected final BackupManager backupManager;
	/** The MAPI manager that saves mail items, or null. */
	protected final MAPIExMessageBackupManager jobInfoFile;
	protected final BackupSessionContext sessionContext;
	protected final BackupSetEvent eventSender;
	/**
	 * The setup's set, cast to BackupSetType; a set of any other type fails here with
	 * ClassCastException.
	 */
	protected final BackupSetType indexMetadata;
	protected final BackupStatUpdater backupStatUpdater;
	/** The running backup job. */
	protected final String backupJob;
	/** The locale of the job log. */
	protected final Locale logModule;
	/** Names the temporary files of this task, with tempFileCounter. */
	protected final String tempPrefix = Long.toString(System.currentTimeMillis()) + "_";
	/**
	 * Starts at 0. Together with tempPrefix (the creation time in milliseconds and an underscore),
	 * it gives names such as prefix0 and prefix1 that do not clash within the task.
	 */
	protected final Counter tempFileCounter = new Counter();

	/**
	 * volatile, so a cancel from another thread is seen by the thread doing the upload.
	 */
	protected volatile boolean cancelled = false;
	/**
	 * Both counts start at 0 for each task.
	 */
	protected int reuploadCount = 0;
	protected int transferCount = 0;

	protected BackupRequestTask(BackupRequestSetup setup, BackupFileLocal templateLocal, Profile profile, BackupManager backupManager,
		MAPIExMessageBackupManager jobInfoFile, BackupSessionContext sessionContext)
	{
		this.setup = setup;
		this.templateLocal = templateLocal;
		this.profile = profile;
		this.backupManager = backupManager;
		this.jobInfoFile = jobInfoFile;
		// A context passed in takes precedence over the setup's.
		this.sessionContext = sessionContext != null ? sessionContext : setup.getSessionContext();
		this.eventSender = setup.getEventHandler();
		this.indexMetadata = (BackupSetType) setup.getBackupSet();
		this.backupStatUpdater = setup.getStatUpdater();
		// Null when there is no session context.
		this.backupJob = this.sessionContext == null ? null : this.sessionContext.getBackupJob();
		this.logModule = profile.getLocale();
	}

	/** Stops the task: what it has not uploaded yet is left. */
	public void cancel()
	{
		cancelled = true;
	}

	/** Lets go of what the task holds; the base holds nothing of its own. */
	public void release()
	{
	}

	/** The name of an entry as the job log shows it. */
	protected String getItemName(BackupFileLocal file)
	{
		String name = file.getDisplayName();
		// Falls back to the full path when the display name is null or empty.
		return name == null || "".equals(name) ? file.getFullPath() : name;
	}

	/** The name of the task's file as the job log shows it. */
	protected String getDisplayName()
	{
		return getItemName(templateLocal);
	}

	/** The block size of the set's in-file delta. */
	protected int getBlockSize()
	{
		// Reads the set's current in-file delta settings on every call.
		return indexMetadata.getInFileDeltaSettings().getBlockSize();
	}

	/** Numbers the temporary files of a task. */
	protected static final class Counter
	{
		private int value = 0;

		public synchronized int next()
		{
			// Synchronized, so concurrent callers never get the same number; the first number is
			// 0.
			return value++;
		}
	}
}
