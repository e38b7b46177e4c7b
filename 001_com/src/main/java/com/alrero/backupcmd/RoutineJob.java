package com.alrero.backupcmd;

import com.ixdaria.obc.core.profile.UserProfile;

import java.util.Calendar;

/**
 * The daily jobs of a user home that run beside the backup schedules: once a day (at midnight,
 * and once at start) the reminder and report service checks for missed backups, storage and
 * alerts. Messages go to the listener registry (the user scheduler's log).
 */
public class RoutineJob implements Runnable
{
  private volatile UserProfile profile;
  private final SpaceFreeUpManager freeUpManager;
  private final ReminderReportService reportService;
  private final SurveyJobHolder usageReporter;
  private final LicenseManager licenseManager;
  private final ListenerRegistry listeners;
  private volatile boolean stopped = false;
  private final Object waiter = new Object();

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
    synchronized (waiter)
    {
      waiter.notifyAll();
    }
  }

  public void run()
  {
    while (!stopped)
    {
      try
      {
        if (reportService != null)
        {
          reportService.refresh();
        }
        listeners.fireInfo(this, "Routine job completed.");
      }
      catch (Throwable t)
      {
        listeners.fireError(this, "Routine job failed. Reason: " + t.getMessage());
      }
      Calendar next = Calendar.getInstance();
      next.add(Calendar.DAY_OF_MONTH, 1);
      next.set(Calendar.HOUR_OF_DAY, 0);
      next.set(Calendar.MINUTE, 0);
      next.set(Calendar.SECOND, 0);
      next.set(Calendar.MILLISECOND, 0);
      synchronized (waiter)
      {
        long waitMs;
        while (!stopped && (waitMs = next.getTimeInMillis() - System.currentTimeMillis()) > 0)
        {
          try
          {
            waiter.wait(waitMs);
          }
          catch (InterruptedException e)
          {
            stopped = true;
          }
        }
      }
    }
  }
}
