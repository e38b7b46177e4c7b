/*
 * Reuses DeleteLocalTask's deletion unless setTemporary(true) was called before run. In that case
 * it deletes the entry through the cloud manager directly, logs any failure instead of throwing,
 * and does nothing once stopped. signal lets the finished task wake one thread waiting on the CDP
 * queue.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.util.Signalable;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.JobState;

/**
 * Moves an entry out of its place on the destination: the version stored at the path (a whole
 * directory with what lies under it) leaves the "Current" group of the index for the group of the
 * running job, as a deletion does. A CDP run hands its deletions here; the new-file and checksum
 * move tasks use it to clear a path before another entry takes it.
 */
public class FileMoveTask extends DeleteLocalTask implements Signalable
{
	/** The monitor that signal() notifies (the CDP queue). It may be null. */
	private final CdpQueue queue;
	/** Set when the path is filled again at once: the entry is moved aside without being reported as deleted. */
	private boolean temporary = false;

	/** index is the run's listing that the callers look the entry up in; the destination's own index is changed. */
	public FileMoveTask(RequestGenerator gen, BackupFileLocal backupFile, CloudInfo cloudInfo, JobState jobState, RemoteBDB index, CdpQueue queue)
	{
		// Null is passed in place of the parent's mapi manager and mail helper.
		super(gen, backupFile, cloudInfo, null, jobState, null);
		this.queue = queue;
	}

	public final void setTemporary(boolean temporary)
	{
		this.temporary = temporary;
	}

	public void run()
	{
		if (!temporary)
		{
			super.run();
			return;
		}
		if (stopped)
		{
			return;
		}
		try
		{
			cloudManager.delete(backupFile, cloudInfo, ownerId, "");
		}
		catch (Throwable e)
		{
			// Any failure, runtime errors included, is logged as an error, and the task ends
			// normally.
			eventSink.fireLogErrorEvent(resources.getMessage("BS_EXTRA_LOCAL_PROCESS_MOVED_FILE_ERROR", getDisplayPath(backupFile), ExceptionUtil.format(e)));
		}
	}

	public final void signal()
	{
		if (queue != null)
		{
			// notify requires the monitor to be held; it wakes one waiter, and nothing happens
			// when the queue is null.
			synchronized (queue)
			{
				queue.notify();
			}
		}
	}
}
