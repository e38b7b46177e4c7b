/*
 * Drives one backup set's schedule on a single thread: run loops until stop, and each pass asks
 * nextStart for the earliest start not yet fired. A due start is marked as fired before runBackup
 * launches RunBackupSetCmd as a separate Java process, so a failing job is not retried for the
 * same start. Otherwise the loop waits on waiter for at most a minute, or until the start. update
 * and stop notify waiter, so a new schedule or a stop is seen at once. Messages and the job's
 * output go to the backup set event through the overridable on* methods.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule.StartStop;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Runs the schedule of one backup set: waits for the next start of its schedules and runs the
 * backup job (RunBackupSetCmd, in its own process) at that time, once per start. Messages go to the backup set event (the user
 * scheduler's log); subclasses may take them through the on* hooks.
 */
public class BackupSetScheduler implements BackupSetTask
{
  /** Longest single wait, so that changed settings and stop requests are seen. */
  private static final long MAX_WAIT_MS = 60000L;

  /** Time of the last message or run. */
  protected long timestamp = System.currentTimeMillis();

  private final ProjectInfo project;
  private final BackupSetEvent event;
  /**
   * Volatile because update runs on a different thread from run; each pass reads the latest
   * settings.
   */
  private volatile BackupSet backupSet;
  private volatile boolean stopped = false;
  private final Object waiter = new Object();
  /**
   * Start time of the last fired start; only later starts count as due. It is -1 at first, so
   * every listed start counts then.
   */
  private long lastStart = -1L;

  public BackupSetScheduler(ProjectInfo project, BackupSet backupSet, BackupSetEvent event)
  {
    this.project = project;
    this.backupSet = backupSet;
    this.event = event;
  }

  public final BackupSet getBackupSet()
  {
    return backupSet;
  }

  public final void update(BackupSet backupSet)
  {
    this.backupSet = backupSet;
    wakeUp();
  }

  public final void stop()
  {
    stopped = true;
    wakeUp();
  }

  private void wakeUp()
  {
    synchronized (waiter)
    {
      waiter.notifyAll();
    }
  }

  public void run()
  {
    // Passed to the job as its CB_HOME; "" when there is no project.
    String home = project != null ? project.getCanonicalHome().getPath() : "";
    while (!stopped)
    {
      long now = System.currentTimeMillis();
      StartStop next = nextStart(UserProfile.getTimeZone());
      long waitMs = MAX_WAIT_MS;
      if (next != null)
      {
        if (next.startTime <= now)
        {
          // Recorded before the job runs, so a start fires once even if runBackup throws.
          lastStart = next.startTime;
          try
          {
            runBackup(next, home);
          }
          catch (Throwable t)
          {
            timestamp = System.currentTimeMillis();
            // Any failure of the launch is logged, and the loop goes on with the next start.
            onError("[BackupSetScheduler.run] " + BackupSetTask.getDisplayName(backupSet) + " " + t, "BackupSetID", backupSet.getId());
          }
          // No wait follows a job, so the next due start runs straight away; for example, with
          // starts at 10:00 and 11:00 both past and lastStart -1, the 10:00 start runs, then the
          // 11:00 start on the next pass.
          continue;
        }
        // Example: a start 25 s away gives a 25000 ms wait; a start 5 minutes away is capped at
        // 60000 ms and then recomputed.
        waitMs = Math.min(MAX_WAIT_MS, next.startTime - now);
      }
      synchronized (waiter)
      {
        try
        {
          // Checked under the same lock that stop notifies on, so a stop arriving between the loop
          // test and here does not cost a full waiting period.
          if (!stopped)
          {
            waiter.wait(waitMs);
          }
        }
        catch (InterruptedException e)
        {
          // An interrupt ends the loop just like stop.
          stopped = true;
        }
      }
    }
  }

  /** The earliest start of the set's schedules that has not been fired yet, or null. */
  private StartStop nextStart(TimeZone tz)
  {
    // A null time zone falls back to the JVM default.
    Collection list = backupSet.getStartStopList(tz != null ? tz : TimeZone.getDefault());
    StartStop first = null;
    for (Iterator i = list.iterator(); i.hasNext();)
    {
      StartStop ss = (StartStop) i.next();
      // Strictly after lastStart, so the start just fired is skipped; among equal start times, the
      // first one listed is kept.
      if (ss.startTime > lastStart && (first == null || ss.startTime < first.startTime))
      {
        first = ss;
      }
    }
    return first;
  }

  /**
   * Runs the backup job of the given start in its own process (RunBackupSetCmd with the CB_HOME,
   * the user home, the set, the job name and its backup type): logs the start, passes every line
   * of the job's output and error streams to onOutput / onErrorOutput, and logs the end with the
   * job's exit code.
   *
   * @param ss the start (job name, backup type, stop time)
   * @param home the CB_HOME folder the job runs in
   */
  public void runBackup(StartStop ss, String home)
  {
    timestamp = System.currentTimeMillis();
    // Example line: "[Docs (1)] Start backup. Job='J' Type='DEFAULT' ..." with Stop='none' when
    // the start has no stop time (-1).
    StringBuffer sb = new StringBuffer(BackupSetTask.getDisplayName(backupSet)).append(" Start backup.")
      .append(" Job='").append(ss.job).append("'")
      .append(" Type='").append(ss.mode == null || "".equals(ss.mode) ? "DEFAULT" : ss.mode).append("'")
      .append(" Start='").append(formatTime(ss.startTime)).append("'")
      .append(" Stop='").append(ss.stopTime == -1L ? "none" : formatTime(ss.stopTime)).append("'")
      .append(" Home='").append(home).append("'");
    onInfo(sb.toString(), "BackupSetID", backupSet.getId());

    ArrayList cmd = new ArrayList();
    // The job runs in the same Java installation and class path as this scheduler, with the
    // scheduler flag set as a system property.
    cmd.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath());
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add("-Dcom.ixdaria.obcs.sch.scheduler=true");
    cmd.add("com.alrero.backupcmd.RunBackupSetCmd");
    // Arguments to RunBackupSetCmd, in order: CB_HOME, user home, set ID, job name, and backup
    // type ("" when none).
    cmd.add(home);
    cmd.add(project.getHomeDir().getPath());
    cmd.add(backupSet.getId());
    cmd.add(ss.job);
    cmd.add(ss.mode == null ? "" : ss.mode);
    int rc;
    try
    {
      // the job's output and error lines, read as the job runs (LineCommand's reader threads)
      rc = LineCommand.runArgs((String[]) cmd.toArray(new String[cmd.size()]), null, null, new LineListener()
      {
        public void onOutput(String line)
        {
          BackupSetScheduler.this.onOutput(line, event);
        }

        public void onError(String line)
        {
          onErrorOutput(line, event);
        }
      });
    }
    catch (Exception e)
    {
      timestamp = System.currentTimeMillis();
      // A launch failure returns here, so no end line and no space free-up follow.
      onError(BackupSetTask.getDisplayName(backupSet) + " Cannot run backup job '" + ss.job + "': " + e, "BackupSetID", backupSet.getId());
      return;
    }
    timestamp = System.currentTimeMillis();
    // The exit code is only logged; the job counts as ended whatever its value.
    onInfo(BackupSetTask.getDisplayName(backupSet) + " End backup. Job='" + ss.job + "' Exit code=" + rc, "BackupSetID", backupSet.getId());
    // Space free-up follows only a job that was launched, and only for starts that ask for it.
    if (ss.isSpaceFreeUp())
    {
      runSpaceFreeUp();
    }
  }

  /**
   * The space free-up of the set on each of its destinations (its retention policy, then its delta
   * merge when the set enables it), which a schedule with space-free-up set runs after the backup.
   * Its messages go to this scheduler's log.
   */
  protected void runSpaceFreeUp()
  {
    ArrayList<com.ixdaria.obc.core.profile.BackupSet> sets = new ArrayList<com.ixdaria.obc.core.profile.BackupSet>();
    // The set must also be a profile BackupSet, or this cast throws ClassCastException.
    sets.add((com.ixdaria.obc.core.profile.BackupSet) backupSet);
    project.getSpaceFreeUpManager().runSpaceFreeUpAll(project, sets, sets.get(0).isEnableDeltaMerge(), new com.alrero.backup.SpaceFreeUpSettings(project.getSettingHome()),
      new com.alrero.backup.JobListenerAdapter()
      {
        public void onInfoEvent(com.ixdaria.afc.event.JobEvent e) { onInfo(String.valueOf(e.getContent()), "BackupSetID", backupSet.getId()); }
        // Warnings are reported through onError, the same as errors.
        public void onWarnEvent(com.ixdaria.afc.event.JobEvent e) { onError(String.valueOf(e.getContent()), "BackupSetID", backupSet.getId()); }
        public void onErrorEvent(com.ixdaria.afc.event.JobEvent e) { onError(String.valueOf(e.getContent()), "BackupSetID", backupSet.getId()); }
      }, project.getProfile().getProxySettings());
  }

  protected String formatTime(long millis)
  {
    return LogHelper.format(millis);
  }

  protected void onOutput(String message, BackupSetEvent e)
  {
    // Null lines are dropped, and without an event every message is dropped.
    if (event != null && message != null)
    {
      event.fireInfoEvent(message);
    }
  }

  protected void onErrorOutput(String message, BackupSetEvent e)
  {
    if (event != null && message != null)
    {
      event.fireErrorEvent(message);
    }
  }

  protected void onInfo(String message, String id, String idValue)
  {
    if (event != null)
    {
      event.fireInfoEvent(message);
    }
  }

  protected void onError(String message, String id, String idValue)
  {
    if (event != null)
    {
      event.fireErrorEvent(message);
    }
  }
}
