/*
 * Runs the backup scheduler as a long-lived service process. The constructor loads options and
 * extends the classpath. It then builds the scheduler thread, a CDP thread on Windows only, the
 * instance monitor and a rotating log. start checks for another running instance, starts the
 * monitor, logger, scheduler and CDP threads, and may register a shutdown hook. shutdown stops the
 * scheduler and CDP runner and closes the log, and it is reached from stop or from
 * ShutdownMonitor.onStop.
 */
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.SleepLock;
import com.ixdaria.obc.core.OptionLoader;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.RotatingFileLogger;
import com.alrero.backupcmd.SchedulerIpcThread;
import com.alrero.backupcmd.Schedulable;
import com.alrero.backupcmd.Scheduler;

import java.io.File;

/** The backup scheduler service */
public class cbs extends ClasspathLoader implements Schedulable
{
  private Scheduler scheduler;
  private Thread schedulerThread;

  private Thread cdpThread;
  private CdpRunner cdpRunner;

  private SchedulerIpcThread monitor = null;
  private RotatingFileLogger logger = null;

  private SleepLock waiter = new SleepLock();

  private final Thread shutdownHook = new ShutdownHook(this, "[ShutdownHook]");

  /** @param cbHome CB_HOME folder */
  public cbs(String cbHome)
  {
    try
    {
      try
      {
        OptionLoader.load(new File(cbHome));
      }
      catch (Throwable t)
      { }

      // Runs before the Scheduler and CdpRunner are constructed, so the jars are already on the
      // system class loader by then.
      addHomeLibraries(cbHome);

      this.scheduler = new Scheduler(cbHome, null);
      this.schedulerThread = new Thread(scheduler, "cbs.Scheduler");
      schedulerThread.setDaemon(true);

      if (AppConfig.IS_WINDOWS)
      {
        // cdpRunner and cdpThread stay null on other platforms, and start and shutdown check for
        // that.
        this.cdpRunner = new CdpRunner(this, cbHome);

        this.cdpThread = new Thread(cdpRunner, "cbs.CDP");
        cdpThread.setDaemon(true);
      }

      File installFolder = ProjectInfo.resolveFolder(new File(cbHome));
      File f = new File(installFolder, new StringBuffer("log").append(File.separator).
        append("cbs.log").toString());

      // create the log folder and set a folder permission writable by the owner only
      final File folder = f.getParentFile();
      if (!folder.exists() && !folder.mkdirs())
      {
        throw new Exception(new StringBuffer("Failed to mkdirs: ").append(folder.getPath()).
          toString());
      }
      NameDecoder.setPermission(folder, "755");

      this.monitor = new ShutdownMonitor(this, installFolder);
      this.logger = new RotatingFileLogger(f, 256L * 1024, 10, 5000L);
    }
    catch (Throwable t)
    {
      // Any failure, checked ones included, leaves the constructor as the original throwable, not
      // wrapped.
      throw cbs.<RuntimeException>sneakyThrow(t);
    }
  }

  public void start()
  {
    // A running instance gets one retry after 65 seconds. If it is still running, this call
    // returns without starting any thread. The wakeUp in shutdown can cut the wait short.
    if (monitor.isRunning2())
    {
      String delayType = "Another cbs is running! Will retry in ";
      long delayTime = 65L;
      String message = new StringBuffer(delayType).append(delayTime).append(" seconds.").toString();
      System.out.println(message);
      logInfo(message);
      waiter.sleep(delayTime * 1000L);
      if (monitor.isRunning2())
      {
        message = "This cbs will not start. Reason: Another cbs is running.";
        System.out.println(message);
        logInfo(message);
        return;
      }
    }

    this.monitor.setDaemon(true);
    this.monitor.start();

    Thread loggerThread = new Thread(logger, "[Logger-cbs]");
    loggerThread.setDaemon(true);
    loggerThread.start();

    logInfo("cbs Version='1.9.2.22'");
    logInfo(new StringBuffer("OS Name='").append(AppConfig.OS_NAME).append("' Version='").
      append(AppConfig.OS_VERSION).append("'").toString());
    logInfo(new StringBuffer("Java Vendor='").append(AppConfig.JAVA_VENDOR).append("' Version='").
      append(AppConfig.JAVA_VERSION).append("'").toString());

    logInfo("Starting Scheduler");
    schedulerThread.start();

    if (cdpThread != null)
    {
      logInfo("Starting CDP");
      cdpThread.start();
    }

    if (AppConfig.ADD_SHUTDOWN_HOOK)
    {
      Runtime.getRuntime().addShutdownHook(shutdownHook);
    }
  }

  protected final void shutdown()
  {
    // Wakes start if it is still waiting out the 65-second retry delay.
    this.waiter.wakeUp();

    logInfo("Stopping Scheduler");
    this.scheduler.stop();

    if (this.cdpRunner != null)
    {
      this.cdpRunner.stop();
      logInfo("CDP Stopped");
    }
    logInfo("Scheduler Stopped");

    // The log is flushed and closed last, after the stop messages are written.
    this.logger.flush();
    this.logger.close();
  }

  public void stop()
  {
    // Unlike a stop that arrives through ShutdownMonitor, this also stops the monitor itself
    // before shutting down.
    this.monitor.stopRunning2();
    shutdown();
  }

  public void addChangeInfo(String className, String itemName, byte modifyType)
  {
    cdpRunner.addChangeInfo(className, itemName, modifyType);
  }

  /** @param args args[0] = CB_HOME */
  public static void main(String[] args) throws Throwable
  {
    final String CB_HOME = args[0];
    final File fHome = new File(CB_HOME);

    if (!fHome.exists() || !fHome.isDirectory())
    {
      throw new Exception(new StringBuffer("[cbs.main] CB_HOME '").
        append(fHome.getAbsolutePath()).append("' does not exist.").toString());
    }

    // The service starts only when ProjectInfo.hasSystemLicense accepts CB_HOME; otherwise main
    // throws.
    if (ProjectInfo.hasSystemLicense(CB_HOME))
    {
      cbs service = new cbs(CB_HOME);
      service.start();
      // All service threads are daemons, so main joins the scheduler thread and then the CDP
      // thread to keep the JVM alive while they run.
      service.schedulerThread.join();

      if (service.cdpThread != null)
      {
        service.cdpThread.join();
      }
    }
    else
    {
      throw new Exception("[cbs.main] This platform is not supported.");
    }
  }

  private void logInfo(String message)
  {
    // Every line gets LogHelper's time prefix and an [info] tag.
    this.logger.write(
      new StringBuffer().append(LogHelper.getTimePrefix())
      .append("[info] ").append(message).toString());
  }

  // rethrows the given throwable unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
  {
    throw (T) t;
  }

}
