/*
 * Runs the top-level service loop that keeps one UserScheduler thread running for each home in the
 * home list. The constructor resolves folders, loads afc.opt into the system properties and opens
 * a rotating log. run starts the logger thread and loads the list, then reloads it when
 * configFile's modification time changes or when the reload interval passes. Each reload moves
 * still-matching threads out of runningSchedulers into a new list, stops whatever is left behind,
 * and then installs the new list. stop may be called from any thread.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.IObjectBusy;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.core.profile.ProfileException;
import com.ixdaria.obc.core.profile.ProfileLoadException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.xml.sax.SAXException;

public final class Scheduler
  implements Schedulable, Runnable
{

  static
  {
    Security.setProperty("sun.net.inetaddr.ttl", "3600");// DNS cache 1 hour
    Security.setProperty("networkaddress.cache.ttl", "3600");// DNS cache 1 hour
  }

  /**
   * Written by stop from any thread and read by the run loop.
   */
  private volatile boolean stopped = false;

  /**
   * Delay between periodic reloads in run. Every reload first resets it to 600000 ms, and start
   * failures can lower it for the next round.
   */
  private volatile long reloadIntervalMs = 600000L;

  /**
   * SchedulerThread objects for the user schedulers started so far. Only the run thread changes
   * this list, through the reload and stop methods.
   */
  private ArrayList runningSchedulers = new ArrayList();

  private IObjectBusy scheduleWaiter = new IObjectBusy();

  private File appHome = null;

  private File settingHome = null;

  private File configFile = null;

  private File debugFlag = null;

  private RotatingFileLogger logger = null;

  /**
   * Set after the first update check, whether or not it succeeded, so the check runs at most once
   * per Scheduler.
   */
  private boolean updateChecked = false;

  public Scheduler(String sAppHome, String sSettingHome) {

    if (DEBUG) {
      System.out.println("Start");
    }

    appHome = new File(sAppHome);
    // Without a separate settings home, settings are read from the application home.
    settingHome = new File(sSettingHome != null ? sSettingHome : sAppHome);

    // When a registry reader is available and returns a non-empty folder, the log goes into a
    // subfolder of it named like the application home. Otherwise the log stays under the
    // application home.
    File fMyDocFolderApp = appHome;
    RegistryReader winRegistry = ProjectInfo.getWindowsUtil();
    if (winRegistry != null) {
      String sHfolderPath = winRegistry.getSHfolderPath((short) 35);
      if (!"".equals(sHfolderPath)) {
        String sAppHName = appHome.getName();
        String sMyDocAppPath = sHfolderPath + File.separator + sAppHName;
        fMyDocFolderApp = new File(sMyDocAppPath);
      }
    }

    File fLog = new File(fMyDocFolderApp, "log" + File.separator + "scheduler.log");
    File fLogDir = fLog.getParentFile();
    // Permissions are adjusted only for a newly made folder. A failure there is printed and does
    // not stop construction.
    if (!fLogDir.exists()) {
      fLogDir.mkdirs();
      try {
        UserScheduler.setDirectoryPermissions(fLogDir.getAbsolutePath());
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    configFile = ProjectInfo.getHomeTxtFile(ProjectInfo.resolveFolder(appHome));

    if (DEBUG) {
      System.out.println("sSettingHome");
    }

    if (DEBUG) {
      System.out.println("Properties");
    }

    Properties prop = System.getProperties();

    if (DEBUG) {
      System.out.println("AFC_OPT_FILENAME");
    }

    // The settings home copy takes precedence. The application home copy is read only when the
    // settings copy is missing, so at most one afc.opt is loaded.
    File fAfcOpt = new File(settingHome, "afc.opt");
    if (fAfcOpt.exists()) {
      LocalServer.loadOptions(prop, fAfcOpt);
    }
    else {
      fAfcOpt = new File(appHome, "afc.opt");
      if (fAfcOpt.exists()) {
        LocalServer.loadOptions(prop, fAfcOpt);
      }
    }

    debugFlag = new File(appHome, "debug");
    // A file named debug in the application home turns on debug logging and sends standard output
    // to debug.log, which is truncated on each start. If that file cannot be opened, output stays
    // where it was, but debugging is still enabled.
    if (debugFlag.exists()) {
      try {
        File logFile = new File(appHome, "debug.log");
        PrintStream printer = new PrintStream(new FileOutputStream(logFile));
        System.setOut(printer);
      }
      catch (Throwable e) {
      }
      DebugLog.debugEnabled = true;
    }

    if (DEBUG) {
      System.out.println("SchedulerIpc");
    }

    if (DEBUG) {
      System.out.println("FileLogger");
    }

    logger = new RotatingFileLogger(fLog, 262144L, 10, 5000L);
  }

  /**
   * Keeps the user schedulers in line with the home list until stopped.
   */
  public final void run() {

    // The logger runs on a daemon thread, so it cannot keep the JVM alive. It is closed in the
    // finally block below.
    Thread thread = new Thread(logger, "[Logger-obcs]");
    thread.setDaemon(true);
    thread.start();

    try {
      logInfo("Scheduler Version='1.9.2.22'");
      logInfo("OS Name='" + AppConfig.OS_NAME + "' Version='" + AppConfig.OS_VERSION + "'");
      logInfo("Java Vendor='" + AppConfig.JAVA_VENDOR + "' Version='" + AppConfig.JAVA_VERSION + "'");
      // The modification time is remembered so that a change triggers an immediate reload, and
      // that reload also logs each scheduler it keeps.
      long mod = configFile.lastModified();
      reloadUserSchedulers(false);
      long tick = System.currentTimeMillis();
      while (!stopped) {
        long newMod = configFile.lastModified();
        try {
          // A changed file is handled before the timer. The timer's tick is not reset, so the next
          // periodic reload still counts from the previous one.
          if (mod != newMod) {
            reloadUserSchedulers(true);
            mod = newMod;
          }
          else if (System.currentTimeMillis() - tick >= reloadIntervalMs) {
            reloadUserSchedulers(false);
            tick = System.currentTimeMillis();
          }
        }
        catch (Throwable t) {
          // A failed reload, such as an unreadable home list, is logged, and the loop continues
          // with the next round.
          logError(t.getMessage());
        }
        // Waits up to 60000 ms between checks. stop calls wakeUp on this same waiter.
        scheduleWaiter.waitFor(60000L);
      }
      // Reached only after stop. Every user scheduler thread is stopped and joined before the log
      // is closed.
      stopAllUserSchedulers();
    }
    catch (Throwable t) {

      System.err.println("JAVA [OBC_HOME] Scheduler cannot run");
      t.printStackTrace();
    }
    finally {
      // Also reached when the loop ends by an exception, so the logger is closed in every case.
      stop();
      logger.close();
    }
  }

  /**
   * Stops the scheduler loop.
   */
  public final void stop() {

    // Only signals the run thread, which stops the user schedulers and closes the log itself.
    stopped = true;
    scheduleWaiter.wakeUp();
  }

  /**
   * Contacts the update server once; the response is read and discarded.
   */
  private void checkForUpdates() {
    // Called only when the home list is empty. The flag limits it to one request per Scheduler.
    if (updateChecked) {
      return;
    }
    HttpClient client = new HttpClient();
    // The host comes from a system property, which afc.opt may have set during construction, and
    // otherwise from a fixed default. The machine's IP address and computer name go URL-encoded
    // into the query.
    String lUrl = "http://" + System.getProperty("com.ixdaria.obcs.update.host", "www.update-host.example") + "/update/index.xml" + "?ip=" + BackupUtil.urlEncode(AppConfig.getIpAddress());
    lUrl += "&host=" + BackupUtil.urlEncode(AppConfig.getComputerName());
    try {
      InputStream in = client.postUrl(lUrl, null);
      try {
        byte[] buf = new byte[2048];
        // Reads the response to its end and discards it; the content is never used.
        while (in.read(buf) != -1) {
          ;
        }
      }
      finally {
        in.close();
      }
    }
    catch (Throwable t) {
    }
    finally {
      // Set in finally, so a failed request is not repeated.
      updateChecked = true;
    }
  }

  private void reloadUserSchedulers(boolean ignoreError)
    throws IOException, SAXException {

    // Maps each profile home path, as returned by getHomePath, to the list entry that claimed it.
    // A second entry with the same path is refused.
    HashMap userSet = new HashMap();
    // reset the reloading interval
    reloadIntervalMs = 600000L;
    // Threads that survive this reload. They replace runningSchedulers only at the end of the
    // method.
    ArrayList pendingSchedulers = new ArrayList();
    SchedulerThread pendingScheduler;
    if (DEBUG) {
      System.out.println("[Scheduler.reloadUserSchedulers] fAppHome=" + appHome + " fSettingHome=" + settingHome);
    }
    ArrayList alPjInfo = ProjectInfo.readHomeList(appHome);
    if (DEBUG) {
      System.out.println("[Scheduler.reloadUserSchedulers] alPjInfo.size()=" + alPjInfo.size());
    }
    // With no homes listed, the method returns before stopAllUserSchedulers, so runningSchedulers
    // is left as it was.
    if (alPjInfo.isEmpty()) {
      logInfo("No user defined!");
      checkForUpdates();
      return;
    }
    // The list is walked from last to first. When two new entries share a profile home, the later
    // entry starts and the earlier one is refused.
    for (int i = alPjInfo.size() - 1; i >= 0; i--) {
      String homePath = (String)alPjInfo.get(i);
      if (DEBUG) {
        System.out.println("[Scheduler.reloadUserSchedulers] fAppHome=" + appHome + " fSettingHome=" + settingHome);
      }
      // A match is removed from runningSchedulers. Anything not found again this round is left
      // there for stopAllUserSchedulers to stop.
      pendingScheduler = findRunningScheduler(homePath);
      if (pendingScheduler == null) {
        String username = null;
        try {
          ProjectInfo pjInfo = new ProjectInfo(appHome.getCanonicalPath(), homePath,
                              false, true);
          // The login name is read before the scheduler is built so that the failure messages
          // below can name the user. It stays null if the profile cannot be read.
          username = pjInfo.getProfile().getLoginName();

          UserScheduler sched = new UserScheduler(pjInfo);
          String sUserName = sched.getHomePath();
          if (!userSet.containsKey(sUserName)) {
            pendingScheduler = new SchedulerThread(sched,
                "[UserScheduler]");
            pendingScheduler.start();
            userSet.put(sUserName, homePath);
            logInfo("Start scheduler. User: '" + sUserName + "' Home: '" +
                    homePath + "'");
          }
          else {
            String reason = "Cannot start scheduler.";
            reason += " User: '" + sUserName + "'";
            reason += " Home: '" + homePath + "'";
            reason += " Reason: Another schedule contain the same user.";
            logError(reason);
          }
        }
        catch (RetryableException e) {
          // A retryable failure brings the next periodic reload down to at most 5000 ms. After the
          // reset to 600000 ms, this logs "Retry in 5 seconds".
          reloadIntervalMs = Math.min(reloadIntervalMs, 5000L);
          logError(e.getMessage() + " Retry in " + reloadIntervalMs / 1000 + " seconds ..." + " User: '" +
                   username + " Home: '" + homePath + "'");
          continue;
        }
        catch (ProfileLoadException e) {

          // Profile errors leave the interval unchanged. The message reports 600 seconds unless an
          // earlier entry in this round lowered the interval.
          logError(e.getMessage() + " Retry in " + reloadIntervalMs / 1000 +
            " seconds ..." + " User: '" + username + " Home: '" +
            homePath + "'");
          continue;
        }
        catch (ProfileException e) {
          logError(e.getMessage() + " Retry in " + reloadIntervalMs / 1000 +
            " seconds ..." + " User: '" + username + " Home: '" +
            homePath + "'");
          continue;
        }
        catch (Throwable e) {
          // Any other failure caps the next reload at 300000 ms. A value of 600000 becomes 300000
          // and the log says 300 seconds, while an earlier 5000 stays 5000.
          reloadIntervalMs = Math.min(reloadIntervalMs, 5 * 60 * 1000);
          logError(e.getMessage() + " Retry in " + reloadIntervalMs / 1000 + " seconds ..." + " User: '" +
                   username + " Home: '" + homePath + "'");
          continue;
        }
      }
      else {
        UserScheduler scheduler = (UserScheduler)pendingScheduler.getTask();
        if (scheduler == null) {
          logError(" Cannot get running Schedule" + homePath);
          continue;
        }
        if (scheduler.isRunning()) {
          String sUserName = scheduler.getHomePath();
          if (!userSet.containsKey(sUserName)) {
            // Only a reload caused by a configFile change logs the kept schedulers, so periodic
            // reloads stay quiet.
            if (ignoreError) {
              logInfo("Reload scheduler. User: '" + sUserName + "' Home: '" + homePath + "'");
            }
            userSet.put(sUserName, homePath);
          }
          else {
            String reason = "Another schedule contain the same user.";
            reason += " Stop scheduler.";
            reason += " User: '" + sUserName + "'";
            reason += " Home: '" + homePath + "'";

            logInfo(reason);
            // The thread is asked to stop but is still added to the pending list below, so a later
            // stopAllUserSchedulers joins it.
            scheduler.stop();
          }
        }
        else {
          // A scheduler that has stopped is not carried over. The 5000 ms interval lets the next
          // reload start a new one for this home soon.
          reloadIntervalMs = Math.min(reloadIntervalMs, 5000L);
          continue;
        }
      }
      pendingSchedulers.add(pendingScheduler);
    }
    // runningSchedulers now holds only threads whose homes were not matched this round. Stopping
    // them before adding the pending list ends only those threads.
    stopAllUserSchedulers();
    runningSchedulers.addAll(pendingSchedulers);
  }

  private void stopAllUserSchedulers() {

    if (DEBUG) {
      System.out.println(
          "[Scheduler.stopAllUserSchedulers] Stopping all user scheduler ...");
    }
    // Each thread is stopped and joined in turn, so this blocks until every tracked user scheduler
    // has finished. Join failures are ignored.
    Iterator iter = runningSchedulers.iterator();
    while (iter.hasNext()) {
      SchedulerThread task = (SchedulerThread)iter.next();
      UserScheduler scheduler = (UserScheduler)task.getTask();
      if (scheduler == null) {
        logError("Cannot get un-used Schedule");
        continue;
      }
      scheduler.stop();
      try {
        task.join();
      }
      catch (Throwable e) {
      }
      String sUserName = scheduler.getHomePath();
      logInfo("Stop scheduler. User: '" + sUserName + "' Home: '" +
              scheduler.getHomeDirPath() + "'");
    }
    runningSchedulers.clear();
  }

  /**
   * Takes the running scheduler of the given home out of the running list.
   *
   * @param homePath
   *
   * @return SchedulerThread, or null if none runs for that home
   */
  private SchedulerThread findRunningScheduler(String homePath) {

    // A null or empty path never matches.
    if ((homePath == null) || "".equals(homePath)) {
      return null;
    }

    for (int i = 0; i < runningSchedulers.size(); i++) {
      SchedulerThread task = (SchedulerThread)runningSchedulers.get(i);
      UserScheduler scheduler = (UserScheduler)task.getTask();
      // Compares against the absolute home path taken when that UserScheduler was built, so the
      // list entry must equal it exactly.
      String sHomePath = scheduler.getHomeDirPath();
      if (homePath.equals(sHomePath)) {
        // Removing the thread hands it to the caller, who must add it back for it to stay tracked.
        runningSchedulers.remove(i);
        return task;
      }
    }
    return null;
  }

  private void logInfo(String msg) {

    // Each line is the timestamp, then [info], then the message.
    logger.log(LogHelper.getTimestamp() + "[info] " + msg);

    return;
  }

  private void logError(String msg) {

    logger.log(LogHelper.getTimestamp() + "[error] " + msg);

    return;
  }
}
