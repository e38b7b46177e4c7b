/*
 * Daemon thread that keeps its Runnable so the scheduler can get the running task back through
 * getTask. Because it is a daemon, it does not keep the JVM alive on its own.
 */
package com.alrero.backupcmd;

/**
 * A named thread that keeps the task it runs, so that the scheduler can reach it again.
 */
public class SchedulerThread extends Thread
{
  private final Runnable task;

  public SchedulerThread(Runnable task, String name)
  {
    super(task, name);
    this.task = task;
    setDaemon(true);
  }

  public final Runnable getTask()
  {
    return task;
  }
}
