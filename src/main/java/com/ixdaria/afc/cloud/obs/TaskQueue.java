package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.SegmentCache;
import com.ixdaria.afc.cloud.SegmentInfo;
import com.ixdaria.afc.cloud.WorkerStatus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Similar to SegmentCache, it is meant to accept and process SegmentInfo.
 */
public class TaskQueue extends SegmentCache<Object> {
  // the pending tasks
  private List<SegmentInfo> pendingTasks;

  private List<SegmentInfo> completedTasks;

  private InputStream stream = null;

  private TaskWorker worker = null;

  private Thread thread = null;

  private ArrayBlockingQueue<Object> resultQueue = new ArrayBlockingQueue<Object>(1);

  private ExecutorService executor;

  {
    // Each TaskQueue owns one single-thread executor. flush() shuts it down for good, so an
    // instance can't run executor work after flushing.
    executor = Executors.newSingleThreadExecutor();
  }

  public TaskQueue() {
    super(-1);

    pendingTasks = new ArrayList<SegmentInfo>();
    completedTasks = new ArrayList<SegmentInfo>();
  }

  // nothing to do on removal
  @Override
  protected void onRemove(String key) {}

  /**
   * Override {@link SegmentCache#flush()} to clear the task lists and shut down the executor.
   *
   * @see SegmentCache#flush()
   */
  @Override
  public void flush() {
    if (pendingTasks != null) {
      pendingTasks.clear();
    }

    if (completedTasks != null) {
      completedTasks.clear();
    }

    // stops the executor, interrupting any running task
    executor.shutdownNow();
  }

  /**
   * Reads the list without locking, so the answer may already be stale while addTask or drainTasks
   * run on another thread.
   */
  public boolean hasPendingTasks() {
    return pendingTasks.size() > 0;
  }

  /**
   * Note: method is not thread-safe/synchronized
   *
   * @return true if there are at least <code>num</code> pending tasks, <code>false</code>
   * otherwise.
   */
  public boolean hasAtLeast(int num) {
    return pendingTasks.size() >= num;
  }

  public synchronized void addTask(SegmentInfo info) {
    pendingTasks.add(info);
  }

  /**
   * Returns false when TaskWorker.create gives no worker; nothing is started then.
   */
  public synchronized boolean startWorker(ObsServiceLogUploader logUploader, WorkerStatus obsWorkerStatus)
      throws InterruptedException
  {
    // create worker to process task
    TaskWorker worker = TaskWorker.create(this, logUploader, obsWorkerStatus);

    // return if no worker was created
    if (worker == null) {
      return false;
    }

    // start the worker
    worker.start();

    // worker is now running
    return true;
  }

  /**
   * Pending tasks are always cleared, so passing null discards them instead of handing them over.
   */
  public synchronized void drainTasks(List<SegmentInfo> tasks) {
    if (tasks != null) {
      tasks.addAll(pendingTasks);
    }

    pendingTasks.clear();
  }
}
