/*
 * Two threads share one BackupFileDB. The caller's thread runs startBackup, whose processFile adds
 * each file to the database, while run's uploader thread takes files with next() and passes them
 * to the context. The volatile stopped flag links the two threads; an upload failure, stop() or
 * the StopListener sets it. run must be the entry point, since it starts the uploader before the
 * walk and closes the database after it.
 */
package com.ixdaria.obx.core.backup.hotUpload;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obx.core.backup.file.BackupFileDB;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;

/**
 * A backup that uploads while it walks: startBackup records the files of the source in the file
 * database, and a thread of the task hands each recorded file to the context as soon as it is
 * there. An interrupt of the backup (a stop by the user, the scheduler, an error) stops the walk.
 */
public abstract class HotUploadTask
{
	protected final ProjectInfo info;
	protected final BackupFileDB backupFileDb;
	/** Gives the paths the log shows; the file handler of the walk. */
	protected final FileHandler formatter;
	protected final BackupSetEvent backupEvent;
	/** The walk makes a local copy of its source. */
	protected final boolean localCopy;
	/** Files recorded ahead of the node they belong to, by full path: the node's own file replaces one. */
	protected final HashMap<String, BackupFileLocal> pendingFiles = new HashMap<String, BackupFileLocal>();
	protected volatile boolean stopped = false;
	/** Listens for interrupts of the backup while the walk runs. */
	protected final EventListener listener = new StopListener();
	private volatile boolean completed = false;

	protected HotUploadTask(ProjectInfo info, BackupFileDB fileDb, FileHandler fileHandler, BackupSetEvent backupSetEvent, boolean localCopy)
	{
		this.info = info;
		this.backupFileDb = fileDb;
		this.formatter = fileHandler;
		this.backupEvent = backupSetEvent;
		this.localCopy = localCopy;
	}

	/** Walks the source, recording its new and changed files (none when dryRun: the walk is only logged). */
	public abstract void startBackup(HotUploadContext context, boolean dryRun) throws Exception;

	/**
	 * Runs the walk and, beside it, the upload of what it records; returns when both are over. The
	 * first failure of the upload stops the walk and is thrown.
	 */
	public final void run(HotUploadContext context, boolean dryRun) throws Exception
	{
		completed = false;
		// A one-element array lets the lambda hand its exception out; join() makes the write
		// visible to this thread before it is read.
		final Exception[] failure = new Exception[1];
		Thread uploader = new Thread(() -> {
			try
			{
				for (BackupFileLocal file = backupFileDb.next(); file != null; file = backupFileDb.next())
				{
					// Once stopped, the loop keeps draining next() without uploading, so it ends
					// only when the database gives null.
					if (!stopped)
						context.upload(file);
				}
			}
			catch (Exception e)
			{
				failure[0] = e;
				stopped = true;
			}
		}, "HotUpload");
		uploader.start();
		try
		{
			startBackup(context, dryRun);
		}
		finally
		{
			// The database is closed after the walk, whether the walk ended normally or threw, and
			// only then is the uploader joined; completed becomes true even after a failure.
			backupFileDb.close();
			uploader.join();
			completed = true;
		}
		// A failure of startBackup leaves through the finally block before this line, so in that
		// case the upload's failure, if any, is not thrown.
		if (failure[0] != null)
			throw failure[0];
	}

	/**
	 * Records a file that is already on this machine at the index path; a pending one waits in
	 * pendingFiles for the node it belongs to.
	 */
	protected void processFile(HotUploadContext context, BackupFileLocal file, ArrayList<Integer> indexPath, boolean pending)
	{
		// Every file goes to the database; a pending one is also kept by full path, and a later
		// pending file with the same path replaces it.
		backupFileDb.add(file, indexPath);
		if (pending)
			pendingFiles.put(file.getFullPath(), file);
	}

	public boolean isCompleted()
	{
		return completed;
	}

	/** Stops the walk before its next node. */
	public void stop()
	{
		stopped = true;
	}

	private final class StopListener implements EventListener
	{
		public void onInterrupted()
		{
			stop();
		}
	}
}
