/*
 * Runs a loop on its own thread. Each pass takes the next midnight as the default wake time, runs
 * the report checks and the survey upload that are due, reports the outcome to the listener
 * registry, then sleeps until the wake time or a stop. Every check returns a delay: due treats 0
 * as run now and pulls the wake time forward for a positive delay, so the earliest pending job
 * decides the next pass. While run is active, the job is the report service's listener.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.JobEvent;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.EmailReportSettings;

import java.io.IOException;
import java.util.Calendar;

/**
 * The daily jobs of a user home that run beside the backup schedules: at start, at midnight and
 * whenever one is due, the reminder and report service checks for missed backups, storage and
 * alerts, each when dispatchReport says for the user's email report settings, and the monthly
 * usage survey is uploaded when its host is set. Messages go to the listener registry (the user
 * scheduler's log), and so do the reports' warnings and errors (a failed send among them).
 */
public class RoutineJob implements Runnable, JobProgressListener
{
  /**
   * Volatile so updateProfile from another thread takes effect at the next pass.
   */
  private volatile UserProfile profile;
  private final SpaceFreeUpManager freeUpManager;
  private final ReminderReportService reportService;
  private final SurveyJobHolder usageReporter;
  private final LicenseManager licenseManager;
  private final ListenerRegistry listeners;
  private volatile boolean stopped = false;
  private final Object waiter = new Object();
  /**
   * Set to the next midnight at the start of each pass and only lowered by due.
   */
  private long wakeAt;

  public RoutineJob(UserProfile profile, SpaceFreeUpManager freeUpManager, ReminderReportService reportService,
    SurveyJobHolder usageReporter, LicenseManager licenseManager, ListenerRegistry listeners) throws ScheduleException
  {
    if (profile == null)
    {
      throw new ScheduleException("[RoutineJob] No user profile.");
    }
    this.profile = profile;
    this.freeUpManager = freeUpManager;
    this.reportService = reportService;
    this.usageReporter = usageReporter;
    this.licenseManager = licenseManager;
    this.listeners = listeners;
  }

  public void updateProfile(UserProfile profile)
  {
    this.profile = profile;
  }

  public void stop()
  {
    stopped = true;
    // The notify under the waiter lock wakes a sleeping loop at once instead of at its wake time.
    synchronized (waiter)
    {
      waiter.notifyAll();
    }
  }

  public void run()
  {
    if (reportService != null)
    {
      reportService.addListener(this);
    }
    try
    {
      runUntilStopped();
    }
    finally
    {
      if (reportService != null)
      {
        reportService.removeListener(this);
      }
    }
  }

  private void runUntilStopped()
  {
    while (!stopped)
    {
      // Example: at 15:20 the default wake time is 00:00 the next day, in the default zone.
      Calendar next = Calendar.getInstance();
      next.add(Calendar.DAY_OF_MONTH, 1);
      next.set(Calendar.HOUR_OF_DAY, 0);
      next.set(Calendar.MINUTE, 0);
      next.set(Calendar.SECOND, 0);
      next.set(Calendar.MILLISECOND, 0);
      wakeAt = next.getTimeInMillis();
      try
      {
        // Read once, so one pass works with a single profile even if it is replaced meanwhile.
        UserProfile p = profile;
        EmailReportSettings settings = p.getEmailReportSettings();
        if (reportService != null)
        {
          if (due(reportService.dispatchReport("BackupAlert", settings)))
          {
            reportService.checkBackupAlert(freeUpManager.getJobManager(), settings);
          }
          if (due(reportService.dispatchReport("MissedBackupReminder", settings)))
          {
            reportService.checkMissedBackup(freeUpManager.getJobManager(), p.getBackupSets(), settings);
          }
          if (due(reportService.dispatchReport("StorageReminder", settings)))
          {
            reportService.checkStorage(p.getBackupSets(), settings);
          }
          reportService.refresh();
        }
        if (usageReporter != null && licenseManager != null && isSurveyHostSet() && due(usageReporter.getNextStart()))
        {
          LicenseInfo licence = licenseManager.validate(false, true);
          usageReporter.doUpload(licence.getKey(), licence.isTrial() ? "TRIAL" : "PAID", p.getProxySettings(), p.getBackupSets());
        }
        listeners.fireInfo(this, "Routine job completed.");
      }
      catch (Throwable t)
      {
        // Any failure, errors included, is reported, and the loop goes on to wait for the next
        // pass.
        listeners.fireError(this, "Routine job failed. Reason: " + t.getMessage());
      }
      synchronized (waiter)
      {
        long waitMs;
        // The remaining time is checked again after each wake-up, since wait can return early or
        // on stop.
        while (!stopped && (waitMs = wakeAt - System.currentTimeMillis()) > 0)
        {
          try
          {
            waiter.wait(waitMs);
          }
          catch (InterruptedException e)
          {
            // An interrupt ends the loop like stop.
            stopped = true;
          }
        }
      }
    }
  }

  /**
   * Whether a job that is to wait so long (ms) is due now; a later one brings the next wake-up
   * forward, a negative one does not run.
   */
  private boolean due(long wait)
  {
    if (wait > 0)
    {
      // Example: a delay of one hour at 15:20 moves the wake time from midnight to 16:20.
      wakeAt = Math.min(wakeAt, System.currentTimeMillis() + wait);
    }
    return wait == 0;
  }

  /** The usage survey is uploaded only when its host is set. */
  private static boolean isSurveyHostSet()
  {
    try
    {
      // Only whether getHost throws IOException matters; the returned host is not used.
      ServiceHosts.getHost(false);
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  public void infoEvent(JobEvent e)
  {
  }

  public void warnEvent(JobEvent e)
  {
    // Warnings reach the registry as errors too.
    listeners.fireError(this, e.toString());
  }

  public void errorEvent(JobEvent e)
  {
    listeners.fireError(this, e.toString());
  }

  public void messageEvent(JobEvent e)
  {
  }
}
