/*
 * Carries the shared state of a CDC restore run: the logger taken from the run context, the backup
 * set, a task queue and the user's settings. Many tasks update the size counters through
 * synchronized methods. The two report methods can reset and log, while the others only add.
 * Interruption is read from the run.
 */
package com.ixdaria.obx.core.restore.file.cdc;

import com.ixdaria.afc.util.TaskExecutor;
import com.ixdaria.obc.core.rset.file.RestoreLogger;
import com.ixdaria.obcs.BackupSetContext;

/**
 * The restore job a CDC restore runs in: its log (the restore log of the run), the backup set it
 * reads from, its own task queue, the user's settings, whether outputs may be written through a
 * partial file first, and its counters of sizes.
 */
public class RestoreJob
{
	public final RestoreLogger logger;
	public final RestoreBackupSet backupSet;
	public final TaskExecutor taskQueue = new TaskExecutor(1);
	/**
	 * Public and mutable, and true unless a caller changes it.
	 */
	public boolean indirectWriteEnabled = true;

	private final BackupSetContext settings;
	private final com.ixdaria.obc.core.rset.file.RestoreContext run;

	// Stored and expected size of the files, bytes read and restored, bytes transferred and written.
	private long storedSize, expectedSize, readSize, restoredSize, transferredSize, writtenSize;

	public RestoreJob(com.ixdaria.obc.core.rset.file.RestoreContext run, RestoreBackupSet backupSet, BackupSetContext settings)
	{
		this.run = run;
		this.logger = run.logger;
		this.backupSet = backupSet;
		this.settings = settings;
	}

	public BackupSetContext getSettings()
	{
		return settings;
	}

	/** The run was stopped. */
	public boolean isInterrupted()
	{
		return run.isInterrupted();
	}

	/** A question of the job (key names it): it goes to the log; the service has no user to ask, so the answer is no. */
	public boolean confirm(String key, int type, String[] messages)
	{
		for (String m : messages)
			logger.log(m, key, type);
		// Every message is logged under the key and type, and the answer is always false, so
		// callers take the "no" branch.
		return false;
	}

	/** Counts sizes of files to restore: reset starts the count anew, log writes the totals to the log. */
	public synchronized void reportTotalSize(boolean reset, boolean log, long stored, long expected)
	{
		// For example, without reset, stored 10 and then 5 total 15; a reset drops earlier totals
		// and keeps only this call's values.
		storedSize = (reset ? 0 : storedSize) + stored;
		expectedSize = (reset ? 0 : expectedSize) + expected;
		if (log)
			logger.updateProgress(restoredSize, expectedSize, stored);
	}

	/** Counts bytes read and restored: reset starts the count anew, log writes the progress to the log. */
	public synchronized void reportProgress(boolean reset, boolean log, long read, long restored)
	{
		readSize = (reset ? 0 : readSize) + read;
		restoredSize = (reset ? 0 : restoredSize) + restored;
		if (log)
			logger.updateProgress(restoredSize, expectedSize, restored);
	}

	public synchronized void reportTransferredSize(int transferred, int written)
	{
		// Counts arrive as int on each call but add up in long fields, so totals can pass 2 GiB.
		transferredSize += transferred;
		writtenSize += written;
	}

	public synchronized void reportRestoredSize(int restored)
	{
		// Adds to the same restoredSize that reportProgress uses, but does not log.
		restoredSize += restored;
	}
}
