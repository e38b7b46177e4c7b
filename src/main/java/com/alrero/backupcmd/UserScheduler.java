/*
 * Runs the scheduling for one user profile on its own thread. It opens a rotating log for the
 * home, starts one BackupSetScheduler thread per eligible backup set and one routine job thread,
 * then polls the profile and rebuilds both when it changes. Events from the general, backup set
 * and progress sources reach the log through three forwarder listeners, registered only while run
 * is active. Profile read failures stretch the poll delay through RETRY_DELAYS_MS and finally end
 * the loop. When run ends, every child thread is stopped and joined, the listeners are removed and
 * the log is closed.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetEventListener;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.event.GeneralEventListener;
import com.ixdaria.afc.util.IObjectBusy;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.core.profile.ProfileException;
import com.ixdaria.obc.core.profile.UserProfile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;

public final class UserScheduler implements Schedulable, Runnable {

  static {
    boolean initialized = AppConfig.INITIALIZED;
  }

  /**
   * Back-off steps after profile errors; the user scheduler stops once every step is used.
   */
  private static final long[] RETRY_DELAYS_MS =
    new long[] {
    5 * 60 * 1000, 5 * 60 * 1000, 5 * 60 * 1000, 5 * 60 * 1000, 5 * 60 * 1000,
    5 * 60 * 1000, 5 * 60 * 1000, 5 * 60 * 1000, 5 * 60 * 1000, 5 * 60 * 1000,
    5 * 60 * 1000, 5 * 60 * 1000, 1 * 60 * 60 * 1000, 1 * 60 * 60 * 1000,
    1 * 60 * 60 * 1000, 1 * 60 * 60 * 1000, 1 * 60 * 60 * 1000,
    6 * 60 * 60 * 1000, 6 * 60 * 60 * 1000, 6 * 60 * 60 * 1000,
    24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000,
    24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000,
    24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000,
    24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000,
    24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000,
    24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000,
    24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000,
    24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000,
    24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000,
    24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000
  };

  /**
   * Index of the next back-off step. 0 means no failure is pending, and the loop then polls every
   * 10000 ms. A profile change resets it to 0.
   */
  private int retryIndex = 0;

  /** Writes an error line to the scheduler's log on behalf of an event listener. */
  static void forwardError(UserScheduler scheduler, String msg) {

    scheduler.writeErrorLine(msg);
  }

  /** Writes an info line to the scheduler's log on behalf of an event listener. */
  static void forwardInfo(UserScheduler scheduler, String msg) {

    scheduler.writeInfoLine(msg);
  }

  /**
   * Built with this, so each UserScheduler has its own forwarders. They are registered only inside
   * run.
   */
  private GeneralEventListener generalListener = new BackupSetEventForwarder(this);

  private BackupSetEventListener backupSetListener = new GeneralEventForwarder(this);

  private ProgressEventListener progressListener =
    new ProgressEventForwarder(this);

  /**
   * The backup set source is given to each BackupSetScheduler, and the general source below is
   * given to the ProfileWatcher. Their events reach this log once run adds the listeners.
   */
  private BackupSetEvent backupSetEvent = new BackupSetEvent();

  private GeneralEvent generalEvent = new GeneralEvent();

  private IObjectBusy waiter = new IObjectBusy();

  /**
   * SchedulerThread objects for the backup sets currently scheduled. Each reload takes out the
   * threads it keeps, stops the rest and then puts the kept and new ones back.
   */
  private ArrayList pendingSchedules = new ArrayList();

  /**
   * Set by stop from any thread and read by the run loop.
   */
  private volatile boolean stopped = false;

  private ProfileWatcher profileWatcher;

  private RotatingFileLogger logger;

  private File appHome;

  private ProjectInfo profile;

  /**
   * Null until reloadRoutineJob first succeeds. Later reloads update the same job instead of
   * starting another.
   */
  private SchedulerThread routineJob;

  private ListenerRegistry listenerRegistry = new ListenerRegistry();

  /**
   * Constructor for UserScheduler.
   *
   * @param profile
   */
  public UserScheduler(ProjectInfo profile) throws ProfileException {

    this.profile = profile;
    // appHome is fixed here, so getHomeDirPath keeps reporting this folder even if the profile's
    // home changes later.
    this.appHome = profile.getHomeDir();

    // Folders are made only when missing. A permission failure is printed and does not abort
    // construction, but a ProfileException from building the watcher does.
    if (!appHome.exists()) {
      appHome.mkdirs();
      try {
        setDirectoryPermissions(appHome.getAbsolutePath());
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    profileWatcher = new ProfileWatcher(profile, generalEvent);

    File fLogDir = new File(appHome, "log");
    if (!fLogDir.exists()) {
      fLogDir.mkdirs();
      try {
        setDirectoryPermissions(fLogDir.getAbsolutePath());
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    File fLog = new File(appHome, LOG_FILE_PATH);
    logger = new RotatingFileLogger(fLog, 262144L, 10, 5000L);
  }

  /**
   * Recursively removes group and other write permission from the given path with chmod, unless chmod is skipped,
   * and gives the path to the owner of its parent folder, who writes in it.
   */
  public static void setDirectoryPermissions(String path)
    throws IOException, InterruptedException {

    // On Windows, or when skipping is configured, the folder is left untouched, including its
    // owner.
    if (AppConfig.IS_WINDOWS) {
      return;
    }

    if (AppConfig.SKIP_CHMOD) {
      return;
    }

    String[] cmdArray = new String[] {
      "/bin/chmod", "-R", "go-w", path
    };

    // waitFor blocks until chmod exits, so the owner change below happens after the mode change.
    Process pr = Runtime.getRuntime().exec(cmdArray);

    pr.waitFor();

    Path dir = new File(path).getAbsoluteFile().toPath();
    // A root path has no parent and keeps its owner. Files.setOwner throws IOException when the
    // process may not change owners.
    if (dir.getParent() != null) {
      UserPrincipal owner = Files.getOwner(dir.getParent());
      if (!owner.equals(Files.getOwner(dir))) {
        Files.setOwner(dir, owner);
      }
    }
  }

  public final void run() {

    String sMethodName = "UserScheduler.run";

    // The logger thread is a daemon, so it cannot keep the JVM running. It starts before any line
    // is written.
    Thread thread = new Thread(logger, "[Logger-UserScheduler]");
    thread.setDaemon(true);
    thread.start();
    // Listeners are added before the first reload so that events from newly started backup set
    // schedulers are logged. The outer finally removes them.
    generalEvent.addListener(generalListener);
    backupSetEvent.addListener(backupSetListener);
    listenerRegistry.addListener(progressListener);

    try {
      writeInfoLine("Scheduler Version='1.9.2.22'");
      writeInfoLine("OS Name='" + AppConfig.OS_NAME + "' Version='" + AppConfig.OS_VERSION + "'");
      writeInfoLine("Java Vendor='" + AppConfig.JAVA_VENDOR + "' Version='" +
                    AppConfig.JAVA_VERSION + "'");
      String sPcName = AppConfig.getComputerName();
      writeInfoLine("Computer Name='" + sPcName + "'");
      UserProfile p = profile.getProfile();
      writeInfoLine("User='" + p.getLoginName() + "''");
      writeInfo("Starting UserScheduler ...", sMethodName);
      // A stop that arrives before this point ends run here. The outer finally still removes the
      // listeners and closes the log, and no child thread exists yet.
      if (stopped) {
        return;
      }
      writeInfo("UserScheduler started.", sMethodName);
      try {
        try {
          // The two initial loads are tried separately, so a backup set failure still lets the
          // routine job start.
          reloadBSetSchedulers();//Create auto task according to backup set setting
        }
        catch (Exception e) {
          writeError(e.getMessage(), sMethodName);
        }

        try {
          reloadRoutineJob();
        }
        catch (Exception e) {
          writeError(e.getMessage(), sMethodName);
        }
        long lCheckTime = System.currentTimeMillis();
        long lScheduleCheckTime = System.currentTimeMillis();

        // The back-off starts cleared for this run.
        retryIndex = 0;
        long retryInterval = RETRY_DELAYS_MS[retryIndex];
        do {
          lScheduleCheckTime = System.currentTimeMillis();
          try {
            //check profile
            String sMessage = "";
            // Only a detected profile change causes a reload. The back-off is cleared only after
            // reload has succeeded.
            if (profileWatcher.isModified()) {
              profileWatcher.reload();
              sMessage = "Profile is updated.";
              retryIndex = 0;
              retryInterval = RETRY_DELAYS_MS[retryIndex];
            }
            if (!"".equals(sMessage)) {
              String message = sMessage + " Reloading scheduler ...";
              writeInfo(message, sMethodName);
              // Both are rebuilt in place: kept backup set threads are updated, missing ones are
              // started, and the routine job receives the new profile.
              reloadBSetSchedulers();
              reloadRoutineJob();
              writeInfo(message + " Completed", sMethodName);
            }
          }
          catch (ProfileException e) {
            // Each profile failure takes the next back-off delay. The first uses
            // RETRY_DELAYS_MS[0], 300000 ms, and moves retryIndex to 1. Once every step is used,
            // the next failure breaks out, and the finally block stops the whole user scheduler.
            writeError(e.getMessage(), sMethodName);
            if (retryIndex == RETRY_DELAYS_MS.length) {
              break;
            }
            retryInterval = RETRY_DELAYS_MS[retryIndex++];
          }
          catch (Throwable t) {
            // Other failures are logged without changing the back-off.
            writeError(t.getMessage(), sMethodName);
          }
          // Waits 10000 ms normally, and retryInterval while a failure is pending. stop calls
          // wakeUp on this waiter.
          waiter.waitFor(retryIndex > 0 ? retryInterval : 10000L);
        }
        while (!stopped);
      }
      finally {
        // Children are stopped before the flag is set, and the stop line is written while the log
        // is still open.
        stopBSetSchedulers();
        stopRoutineJob();
        stop();
        writeInfo("UserScheduler stopped.", sMethodName);
      }
    }
    finally {
      // Listeners are removed before the log is closed.
      generalEvent.removeListener(generalListener);
      backupSetEvent.removeListener(backupSetListener);
      listenerRegistry.removeListener(progressListener);
      logger.close();
    }
  }

  public final void stop() {

    stopped = true;
    waiter.wakeUp();
  }

  public final boolean isRunning() {

    // Becomes false once stop has been called, including when run stops itself after using every
    // back-off step.
    return !stopped;
  }

  /** Returns the absolute path of the profile's home folder. */
  public final String getHomePath() {

    // Read from the profile on every call. Scheduler uses this value as the key that keeps two
    // homes from sharing one profile home.
    return profile.getHomeDir().getAbsolutePath();
  }

  /** Returns the absolute path of the home folder taken at construction. */
  public final String getHomeDirPath() {

    return appHome.getAbsolutePath();
  }

  private void reloadBSetSchedulers() {

    // Products that do not allow scheduling get no new backup set threads, and threads already
    // running are left as they are.
    if (!ProjectInfo.getProductType().allowsSchedule()) {
      return;
    }

    String sMethodName = "UserScheduler.reloadBSetSchedulers";
    ArrayList pendingSchedulers = new ArrayList();
    ArrayList backupSets = profile.getProfile().getBackupSets();

    // A null list runs the loop zero times, so every tracked thread is stopped below.
    for (int i = 0; backupSets != null && i < backupSets.size(); i++) {

      try {
        BackupSet oBSet = (BackupSet)backupSets.get(i);
        String sBackupSetId = oBSet.getId();
        JobLogger.init(sBackupSetId, profile);
        // A thread found here is taken out of pendingSchedules. It survives this reload only if it
        // is placed in pendingSchedulers.
        SchedulerThread task1 = findBSetScheduler(sBackupSetId);
        ProjectInfo.init();
        boolean bRunSchedule;
        String sRunSetting;
        // A set that is not of type FILE and has a computer name runs without checking that name
        // against this machine. FILE sets and sets without a name go through the checks below.
        if (oBSet != null && !"FILE".equals(oBSet.getType())
            && (sRunSetting = oBSet.getScheduleSettings().getComputerName()) != null && !"".equals(sRunSetting)) {
          bRunSchedule = true;
        }
        else {
          String sCheckMethodName = "UserScheduler.checkRunScheduledBackupEnabled";
          if (oBSet == null) {
            bRunSchedule = false;
          }
          else {
            String sComputerName = oBSet.getScheduleSettings().getComputerName();
            if (sComputerName == null || "".equals(sComputerName)) {
              writeInfo(BackupSetTask.getDisplayName(oBSet) + " Schedule not enabled.", sCheckMethodName);
              bRunSchedule = false;
            }
            else if (!oBSet.matchesLocalHost(AppConfig.getComputerName())) {
              String sPcName = AppConfig.getComputerName();
              writeInfo(BackupSetTask.getDisplayName(oBSet) +
                        " Ignore scheduled / server initiated backup on this computer, " + sPcName +
                        ". Should run on computer named '" + sComputerName + "'.", sCheckMethodName);
              bRunSchedule = false;
            }
            else {
              bRunSchedule = true;
            }
          }
        }
        if (!bRunSchedule) {
          if (task1 != null) {
            stopBSetScheduler(task1);
          }
        }
        else {
          if (task1 != null) {
            // A kept thread receives the new backup set settings instead of being restarted.
            BackupSetTask worker = (BackupSetTask)task1.getTask();
            worker.update(oBSet);
            pendingSchedulers.add(task1);
          }
          else {
            BackupSetScheduler scheduler = new BackupSetScheduler(profile, oBSet,
                backupSetEvent);
            SchedulerThread task = new SchedulerThread(scheduler,
                "[BSetScheduler]");
            task.start();
            String sMessage = BackupSetTask.getDisplayName(oBSet) + " Start scheduler.";
            writeInfo(sMessage, sMethodName);
            pendingSchedulers.add(task);
          }
        }
      }
      catch (Throwable e) {
        writeError(e.getMessage(), sMethodName);
      }
    }
    // What remains in pendingSchedules now are threads of sets that were removed or not matched
    // this round. They are stopped before the kept and new threads are stored.
    stopBSetSchedulers();
    pendingSchedules.addAll(pendingSchedulers);
  }

  /**
   * Takes the scheduler of the given backup set out of the pending list.
   *
   * @param sBackupSetId
   *
   * @return SchedulerThread, or null if none is found
   */
  private SchedulerThread findBSetScheduler(String sBackupSetId) {

    // An empty id never matches.
    if (pendingSchedules == null || "".equals(sBackupSetId)) {
      return null;
    }

    for (int i = 0; i < pendingSchedules.size(); i++) {
      SchedulerThread worker = (SchedulerThread)pendingSchedules.get(i);
      BackupSetTask task = (BackupSetTask)worker.getTask();
      String sAnotherId = task.getBackupSet().getId();
      if (sBackupSetId.equals(sAnotherId)) {
        // Removing the thread hands it to the caller, as findRunningScheduler does in Scheduler.
        pendingSchedules.remove(i);
        return worker;
      }
    }
    return null;
  }

  private void stopBSetSchedulers() {

    // Stops and joins every tracked thread one after another, then clears the list.
    for (int i = 0; i < pendingSchedules.size(); i++) {
      SchedulerThread worker = (SchedulerThread)pendingSchedules.get(i);
      stopBSetScheduler(worker);
    }
    pendingSchedules.clear();
  }

  private void stopBSetScheduler(SchedulerThread worker) {

    String sMethodName = "UserScheduler.stopBSetScheduler";
    BackupSetTask task = (BackupSetTask)worker.getTask();
    // The task is stopped first and then its thread is joined, so the thread has ended when this
    // returns unless the join failed.
    task.stop();
    try {
      worker.join();
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
    String message = BackupSetTask.getDisplayName(task.getBackupSet()) + " Stop scheduler.";
    writeInfo(message, sMethodName);
  }

  private void writeInfo(String message, String sMethodName) {

    String sThreadId = "";
    // With debug logging on, each line gets a prefix of thread name, @, the thread's hash code and
    // the method name, for example "T@42 [UserScheduler.run] Starting UserScheduler ...".
    if (DebugLog.debugEnabled) {
      sThreadId = Thread.currentThread().getName();
      sThreadId += "@" + Thread.currentThread().hashCode();
      sThreadId += " ";
      sThreadId += "[" + sMethodName + "]";
      sThreadId += " ";
    }
    writeInfoLine(sThreadId + message);
  }

  private void writeError(String message, String sMethodName) {

    String sThreadId = "";
    if (DebugLog.debugEnabled) {
      sThreadId = Thread.currentThread().getName();
      sThreadId += "@" + Thread.currentThread().hashCode();
      sThreadId += " ";
      sThreadId += "[" + sMethodName + "]";
      sThreadId += " ";
    }
    writeErrorLine(sThreadId + message);
  }

  /**
   * synchronized on this, so lines from the run thread and from forwarders on event threads reach
   * the logger one at a time.
   */
  private synchronized void writeInfoLine(String message) {

    logger.log(LogHelper.getTimestamp() + "[info] " + message);
  }

  private synchronized void writeErrorLine(String message) {

    logger.log(LogHelper.getTimestamp() + "[error] " + message);
  }

  private void reloadRoutineJob() {

    String sMethodName = "UserScheduler.reloadRoutineJob";
    // This local shadows the field: here profile is the UserProfile and this.profile is the
    // ProjectInfo.
    UserProfile profile = this.profile.getProfile();
    if (routineJob == null) {
      try {
        // The license manager is passed only when the product allows scheduling, and null
        // otherwise.
        RoutineJob routine = new RoutineJob(profile,
                                            this.profile.getScheduleManager(),
                                            this.profile.getServiceManager(),
                                            this.profile.getUsageReporter(),
                                            ProjectInfo.getProductType().allowsSchedule() ?
                                              this.profile.getLicenseManager() : null,
                                            listenerRegistry);
        routineJob = new SchedulerThread(routine, "[Thread][RoutineJob]");
        routineJob.start();
        writeInfo("Start routine job.", sMethodName);
      }
      catch (ScheduleException | LicenseException x) {
        // On these failures routineJob stays null, so the next profile reload tries again to
        // create the job.
        writeError(x.getMessage(), "reloadRoutineJob");
      }
    }
    else {
      // An existing job keeps running. Log settings are applied through the log manager, and the
      // job receives the new profile.
      RoutineJob routine = (RoutineJob)routineJob.getTask();
      RoutineJobParams p =
        new RoutineJobParams(profile.getWindowsEventLogSettings().isEnabled(), this.profile.getLogLevels(),
                             this.profile.getMenuCategories());
      this.profile.getLogManager().apply(p);
      routine.updateProfile(profile);
    }
  }

  private void stopRoutineJob() {

    String sMethodName = "UserScheduler.stopRoutineJob";
    try {
      if (routineJob == null) {
        return;
      }
      SchedulerThread scheduler = routineJob;
      RoutineJob r = (RoutineJob)scheduler.getTask();
      // The job is told to stop and then its thread is joined. Join failures are printed and do
      // not prevent the log line below.
      r.stop();
      try {
        routineJob.join();
      }
      catch (Throwable e) {
        e.printStackTrace();
      }
    }
    finally {
      writeInfo("Stop routine job.", sMethodName);
    }
  }
}
