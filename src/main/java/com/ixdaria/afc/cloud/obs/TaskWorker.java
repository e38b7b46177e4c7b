/*
 * Runs as a daemon thread that drains a TaskQueue in batches and checks each SegmentInfo by
 * reading its bytes back from the server through ObsServiceLogUploader, reporting each success or
 * error to a shared WorkerStatus. create and stopIfIdle both lock TaskWorker.class, so the running
 * flag and the pending check change together. A new worker is refused while one runs, and a worker
 * stops only after seeing an empty queue under that lock.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.SegmentInfo;
import com.ixdaria.afc.cloud.WorkerStatus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Works off the segments queued in a {@link TaskQueue} for the backup server's storage: each
 * segment is read back from its block file on the server (through the storage's manager), and
 * counted done in the status when the server holds all of its bytes; the first failure is kept in
 * the status. The worker ends when the queue has nothing pending.
 */
public class TaskWorker extends Thread
{
	private final TaskQueue queue;
	private final ObsServiceLogUploader storage;
	private final WorkerStatus status;

	private TaskWorker(TaskQueue queue, ObsServiceLogUploader storage, WorkerStatus status)
	{
		super("obs-task-worker");
		setDaemon(true);
		this.queue = queue;
		this.storage = storage;
		this.status = status;
	}

	/**
	 * A worker for the queue, or null when there is nothing to work off or a worker of the same
	 * status is running already.
	 */
	public static synchronized TaskWorker create(TaskQueue queue, ObsServiceLogUploader storage, WorkerStatus status)
	{
		// The running flag is set under the class lock before the thread is returned; the caller
		// must start it.
		if (storage == null || status == null || status.isRunning() || !queue.hasPendingTasks())
		{
			return null;
		}
		status.setRunning(true);
		return new TaskWorker(queue, storage, status);
	}

	@Override
	public void run()
	{
		boolean stopped = false;
		try
		{
			List<SegmentInfo> tasks = new ArrayList<SegmentInfo>();
			// When stopIfIdle returns true it has already cleared the running flag, so the finally
			// block skips that step.
			while (!(stopped = stopIfIdle()))
			{
				tasks.clear();
				queue.drainTasks(tasks);
				for (SegmentInfo segment : tasks)
				{
					try
					{
						check(segment);
						status.taskDone();
					}
					catch (Exception e)
					{
						// A failed segment is reported to the status, and the batch goes on with
						// the next one.
						status.setError(e);
					}
				}
			}
		}
		finally
		{
			// stopped is false here only when an unchecked error left the loop; the flag is then
			// cleared so create can start a new worker.
			if (!stopped)
			{
				status.setRunning(false);
			}
		}
	}

	private boolean stopIfIdle()
	{
		synchronized (TaskWorker.class)
		{
			if (queue.hasPendingTasks())
			{
				return false;
			}
			status.setRunning(false);
			return true;
		}
	}

	private void check(SegmentInfo segment) throws Exception
	{
		String path = segment.getFileName(1);
		InputStream in = storage.openInputStream(path);
		try
		{
			long skip = segment.getOffset();
			// skip may move fewer bytes than asked, so it is repeated until the offset is reached
			// or a call makes no progress.
			while (skip > 0)
			{
				long n = in.skip(skip);
				if (n <= 0)
				{
					break;
				}
				skip -= n;
			}
			byte[] buf = new byte[65536];
			long left = segment.getLength();
			while (left > 0)
			{
				// Reads at most 64 KiB per call and never past the segment: with 100000 bytes
				// left, the first read asks for 65536 and the next for 34464.
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0)
				{
					// Reaching the end before the segment's length means the stored block is
					// short; run records this as the error.
					throw new CloudException("[TaskWorker] " + path + " ends before the segment " + segment);
				}
				left -= n;
			}
		}
		finally
		{
			// Closed in finally, so every path, failure included, releases the download.
			in.close();
		}
	}
}
