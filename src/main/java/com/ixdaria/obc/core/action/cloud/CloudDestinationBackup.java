/*
 * Runs one destination's part of a backup job, while several instances share one
 * CloudBackupSetCommand held in job. Each job-wide stage (preparation, pre-upload, shadow copy,
 * status tasks, start and finish pipes, listing) locks job and asks it, by this destination's ID,
 * whether this instance should run the step; the others reuse the state that instance stored on
 * job. beginRemoteListing opens a cloud index session whose storage settings feed the request
 * generator, and ProgressForwarder passes transfer progress to that generator's reporter. Start
 * and end of each run go to the backup statistics and the log manager, and executeBackup clears
 * this destination's flags on job whether or not the run throws.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.bfs.cloud.CloudDestinationSet;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.afc.util.Task;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetException;
import com.ixdaria.obc.core.bset.file.CloudFileBackupBase;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.ProgressReporter;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.LocalDestination;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.alrero.backupcmd.AbstractBackupSetCmd;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.ArrayUtil;
import com.alrero.backupcmd.BackupStatistics;
import com.alrero.backupcmd.BackupStatisticsEntry;
import com.alrero.backupcmd.BooleanFormatter;
import com.alrero.backupcmd.CloudStorage;
import com.alrero.backupcmd.JobLogger;
import com.alrero.backupcmd.JobStatus;
import com.alrero.backupcmd.LicenseStatus;
import com.alrero.backupcmd.ListedNode;
import com.alrero.backupcmd.LogListener;
import com.alrero.backupcmd.ProductLicense;
import com.alrero.backupcmd.ScheduleException;
import com.alrero.backupcmd.SpaceFreeUpLog;
import com.alrero.backupcmd.SpaceFreeUpManager;
import com.alrero.backupcmd.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

class CloudDestinationBackup extends AbstractBackupSetCmd implements com.ixdaria.afc.util.PoolTask
{
  /**
   * Job-wide command; every stage that reads or changes it locks on it, and its try/check/clear
   * methods are keyed by this destination's ID.
   */
  protected CloudBackupSetCommand job;
  /**
   * Null until beginRemoteListing reaches the end of the cloud list; createRequestGenerator passes
   * it to CloudFileBackupBase.
   */
  protected CloudStorage cloudSettings;
  protected AbstractDestination destination;
  /**
   * Set by beginRemoteListing; fetchRemoteFileList attaches progress to it and afterUpload hands
   * it to the retention run.
   */
  private CloudFileIndex cloudSession = null;
  protected BackupStatistics statistics;
  /**
   * Filled from the schedule manager only when afterUpload runs retention.
   */
  private SpaceFreeUpManager retentionRunner;
  /**
   * Routes the retention run's messages to this backup's event sink.
   */
  private LogEventForwarder eventListener2 = new LogEventForwarder(this);

  public CloudDestinationBackup(BackupSetType backupSet, String jobName, String jobType, BackupSetEvent backupEvent, String sourceName, CloudBackupSetCommand job, AbstractDestination destination) throws IOException
  {
    super(backupSet, jobName, jobType, backupEvent, sourceName);
    this.job = job;
    this.destination = destination;
    // The inherited working directory is replaced by a value derived from it and the destination.
    this.workingDir = BackupSetType.getDestinationKey(destination, this.workingDir);
    // The same statistics object serves start logging, end logging and createResult.
    this.statistics = backupSet.getContext().getStatistics();
  }

  protected void initJob()
  {
  }

  /**
   * Checks run in order: enabled state, licence, local destination access, then the inherited
   * validateStart; the first refusal ends the check.
   */
  protected boolean canStartBackup()
  {
    ArrayUtil outBackupEx = new ArrayUtil();
    boolean isEnabled;
    // checkEnabled returns false in this class, so savePreviousJobInfo runs on job unless a
    // subclass overrides it.
    if (!(isEnabled = checkEnabled(outBackupEx))) {
      synchronized (this.job) {
        this.job.savePreviousJobInfo();
      }
    }
    if (!checkLicense()) {
      return false;
    }
    boolean rc;
    // Only a local destination has its top directory checked; other destination types pass this
    // step.
    if (this.destination instanceof LocalDestination) {
      String dest = this.destination.getTopDir();
      File destDir = new File(dest);
      if (!BackupSetType.isAccessible(destDir)) {
        String errMsg = messages.getMessage("DEST_TOP_DIR_ACCESS_DENIED", dest, this.destination.getName());
        this.backupEvent.fireLogErrorEvent(errMsg);
        rc = false;
      } else if (!BackupSetType.isWritable(destDir)) {
        String errMsg = messages.getMessage("DEST_TOP_DIR_ACCESS_DENIED", dest, this.destination.getName());
        this.backupEvent.fireLogErrorEvent(errMsg);
        rc = false;
      } else {
        rc = true;
      }
    } else {
      rc = true;
    }
    if (rc == false) {
      return false;
    }
    return validateStart(isEnabled, outBackupEx);
  }

  // A passed licence check is remembered for the job's later destinations; a refused one is made
  // again, and refuses, for each of them.
  private boolean checkLicense()
  {
    synchronized (this.job) {
      // The flag is set only in the finally below, and only after a pass.
      if (this.job.flag.booleanValue()) return true;
      boolean passed = false;
      try
      {
        if (!ProjectInfo.getProductType().requiresLicense()) {
          // Products that need no licence report a "FREE" licence event and pass.
          this.core.reportEvent(ProductLicense.create(ProjectInfo.getProductType().getName().toUpperCase(), null), "FREE");

          return passed = true;
        }

        LicenseStatus status;
        try {
          status = this.core.getLicenseManager().getStatus(true, true);
        } catch (ListedNode ee) {
          // This exception still carries a licence status, which is judged like a normal one.
          status = ee.getStatus();
        } catch (ScheduleException | com.alrero.backupcmd.LicenseException e) {
          this.backupEvent.fireLogErrorEvent(this.messages.getMessage("LICENSE_IS_INVALID_WITH_REASON_MSG", e.getMessage()));
          return false;
        }

        // Refuses only a trial that has expired; an unexpired trial or an expired non-trial
        // licence passes.
        if (!status.isTrial() || !status.isExpired()) {
          return passed = true;
        }
      } finally { if (passed) this.job.flag = Boolean.TRUE; }
      return false;
    }
  }

  /**
   * Compares the time stored for this set with the set's current time; a stored time later than
   * now still gets the start logged, then the start fails.
   */
  protected void logStartBackup()
  {
    boolean fail = false;
    try
    {
      if (this.statistics != null) {
        // -1 means no numeric timestamp was stored, so the stored string value is used instead.
        long nextStartTime = this.statistics.getTimestamp("BACKUP_STATISTICS", this.backupSet.getID());
        String next = nextStartTime != -1L ? LogHelper.formatTime(nextStartTime, this.backupSet.getTimeZone()) : this.statistics.getValue("BACKUP_STATISTICS", this.backupSet.getID());
        if (next != null) if (!"".equals(next))
          {
            String current = this.backupSet.getCurrentTime();
            // The comparison is on strings, so it orders times only when both use the same
            // fixed-width format.
            if (next.compareTo(current) > 0) fail = true;
          }
      }
      super.logStartBackup();
      getProfileValue();
      // Thrown only after super.logStartBackup and getProfileValue have run, so the failed start
      // still appears in the logs and statistics.
      if (fail) throw new Exception(this.messages.getMessage("INVALID_TIME_MSG"));
    }
    catch (Throwable t) {
      // Sends the original throwable on unchanged, without wrapping it in a RuntimeException.
      throw rethrow(t);
    }
  }

  protected void logJobResult() {
    super.logJobResult();
    // The end record is written after the inherited result logging.
    logBackupEnd();
  }

  /**
   * Inherited preparation runs once per job, for the first destination to reach it; connecting
   * network paths runs for every destination.
   */
  public void prepareBackup()
  {
    synchronized (this.job) {
      if (this.job.checkAndClearFirstRun()) {
        super.prepareBackup();
      }
      if ((this.destination instanceof PooledDestination)) {
        PooledDestination bsd = (PooledDestination)this.destination;
        // A pooled destination connects the top directory of each local member; its other members
        // are skipped.
        for (AbstractDestination tmpDest : bsd.getDestinations()) {
          if ((tmpDest instanceof LocalDestination)) {
            LocalDestination localDest = (LocalDestination)tmpDest;
            connectNetworkPath(this.backupSet, localDest.getTopDir());
          }
        }
      }
      else if ((this.destination instanceof LocalDestination)) {
        connectNetworkPath(this.backupSet, this.destination.getTopDir());
      }
    }
  }

  protected void initFileStage()
  {
    synchronized (this.job) {
      // Only the destination that tryRunPreUpload admits runs the inherited pre-upload stage.
      if (this.job.tryRunPreUpload(this.destination.getID()))
        super.initFileStage();
    }
  }

  protected void startListingIfEnabled()
  {
    synchronized (this.job) {
      // Only the destination that checkRunPostUpload admits starts the listing.
      if (this.job.checkRunPostUpload(this.destination.getID()))
        super.startListingIfEnabled();
    }
  }

  /**
   * Takes the shadow copy and status reporter that another destination published on job.
   */
  protected final void loadState()
  {
    this.shadowCopy = this.job.getShadowCopy();
    this.snapshotTask = this.job.getStatusReporter();
  }

  /**
   * Starts the shadow copy itself and publishes the result so that loadState in other destinations
   * can pick it up.
   */
  protected final void restoreState() {
    super.startShadowCopy();
    this.job.setShadowCopy(this.shadowCopy);
    this.job.setStatusReporter(this.snapshotTask);
  }

  protected void finishSession()
  {
    super.stopShadowCopy();
  }

  /**
   * The destination that wins tryRunStartShadowCopy starts and publishes the shadow copy; the
   * others adopt it and, when privileges exist, call CoInitializeEx(0), which stopShadowCopy pairs
   * with CoUninitialize.
   */
  protected void startShadowCopy()
  {
    synchronized (this.job) {
      if (!this.job.tryRunStartShadowCopy(this.destination.getID())) {
        loadState();
        if (this.privileges != null) {
          this.privileges.CoInitializeEx(0);
        }
      }
      else {
        restoreState();
        // The CDP queue marker is written only for FILE sets with CDP enabled, and not when this
        // run's source is "CDP" itself.
        if ("FILE".equals(this.backupSet.getType()) && this.backupSet.isCdpEnabled() && !"CDP".equals(this.sourceName)) {
          try {
            File cdpDir = this.backupSet.getCdpDir();
            File cdpTerminate = new File(cdpDir, "cdp-empty-queue");
            // Deleting first makes createNewFile produce a new file, since it creates nothing when
            // the file already exists.
            cdpTerminate.delete();
            cdpTerminate.createNewFile();
          } catch (IOException e) {
            // A failure to write the marker is logged, and the shadow copy stage goes on.
            this.backupEvent.fireLogErrorEvent(this.messages.getMessage("FAILED_CREATE_EMPTY_CDP_QUENE_FILE", e.getMessage()));
          }
        }
      }
    }
  }

  /**
   * Only the destination that checkRunEndShadowCopy admits stops the shadow copy; the others undo
   * their own CoInitializeEx.
   */
  protected void stopShadowCopy()
  {
    synchronized (this.job) {
      if (!this.job.checkRunEndShadowCopy(this.destination.getID())) {
        if (this.privileges != null) {
          this.privileges.CoUninitialize();
        }
      }
      else
        finishSession();
    }
  }

  /**
   * Clears every per-destination flag that the stage methods set on job, so the job can admit this
   * destination again.
   */
  protected void clearDestinationState() {
    synchronized (this.job) {
      String destPath = this.destination.getID();
      this.job.terminateRun(destPath);
      this.job.clearRunShadowCopy(destPath);
      this.job.clearPreRunUpload(destPath);
      this.job.clearEndBackup(destPath);
    }
  }

  /**
   * Opens the remote index session for this destination and creates the job's folder under each
   * cloud manager's root.
   */
  protected final void beginRemoteListing(String key) {
    this.cloudSession = ProjectInfo.initRemoteBdb(this.backupSet, this.jobName, key, this.backupEvent, this.destination, new CloudSettings(), this.workingDir);
    CloudDestinationSet cloudTask = this.cloudSession.getCloudDestinations();
    int k = 0;
    // Walks the cloud list until get() runs past its end.
    try {
      CloudManager cloud = null;
      String json = null;
      while (true) {
        cloud = cloudTask.getCloudManager(k);
        json = cloud.resolveFilePath(this.cloudSession.getRoot(cloud), this.jobName);
        try {
          // A failure to create the folder is ignored, and the loop moves on to the next manager.
          cloud.mkdirs(json);
        }
        catch (Exception e)
        {
        }
        k++;
      }

    }
    catch (IndexOutOfBoundsException ioexception)
    {
      // cloudSettings is assigned only here, so an exception other than IndexOutOfBoundsException
      // leaves both it and remoteFileListing unset.
      this.cloudSettings = this.cloudSession.getCloudStorage();
    }
    // The session also serves as the inherited remote file listing.
    this.remoteFileListing = this.cloudSession;
  }

  protected void createRequestGenerator()
  {
    // Depends on cloudSettings having been set by beginRemoteListing first.
    this.requestGenerator = new CloudFileBackupBase(this.backupEvent, this.backupSet, this.jobName, this.fileQueue, this.core, this.backupType, this.cloudSettings, this.workingDir);
  }

  protected void fetchRemoteFileList()
  {
    super.fetchRemoteFileList();
    ProgressReporter progressToGui = this.requestGenerator.getStatistics();
    // After the listing, cloud transfer events add their sizes to the generator's progress
    // reporter.
    this.cloudSession.getCloudSettings().addListener(new ProgressForwarder(this, progressToGui));
  }

  protected void completeProfile()
  {
  }
  /**
   * Stops with the error message stored on job, or with an empty message when none is stored.
   */
  public void fireInterrupted() {
    ArrayUtil errorWorker;
    if ((errorWorker = this.job.getBackupWorker()) != null) {
      stopWithMessage(errorWorker.getMessage());
    } else stopWithMessage("");
  }

  /**
   * Returns false in this class.
   */
  protected boolean checkEnabled(ArrayUtil arr)
  {
    return false;
  }

  protected final boolean isSupportedType(String sourceName)
  {
    return false;
  }

  /**
   * The winner of tryRunBackup collects the updaters; on error it stops and stores the error on
   * job, otherwise it publishes both updaters and starts CDP. Other destinations stop with the
   * stored error, or adopt the published updaters.
   */
  protected void startStatusTasks()
  {
    synchronized (this.job) {
      if (!this.job.tryRunBackup(this.destination.getID())) {
        ArrayUtil error;
        if ((error = this.job.getBackupWorker()) != null) {
          stopWithMessage(error.getMessage());
        } else {
          this.statusUpdater = this.job.getCdpManager();
          this.secondaryUpdater = this.job.getCdpProcess();
        }
      } else {
        ArrayUtil error = new ArrayUtil();
        if (collectSources(error)) {
          stopWithMessage(error.getMessage());
          this.job.setBackupWorker(error);
        } else {
          this.job.setCdpManager(this.statusUpdater);
          this.job.setCdpProcess(this.secondaryUpdater);
          this.job.startCdp();
        }
      }
    }
  }

  /**
   * Only the destination admitted by checkEndBackup stops CDP, and only when no error was stored,
   * since an error means startCdp never ran.
   */
  protected void stopStatusTasks()
  {
    ArrayUtil error;
    synchronized (this.job) {
      if (!this.job.checkEndBackup(this.destination.getID()))
        return;
      if ((error = this.job.getBackupWorker()) == null) {
        this.job.stopCdp();
      }
    }
  }

  /**
   * True when either updater reports; a null secondaryUpdater counts as no error, and both are
   * checked even when the first one already reported.
   */
  protected boolean collectSources(ArrayUtil error) {
    boolean rc = hasError(this.statusUpdater, error);
    boolean rc2 = this.secondaryUpdater == null ? false : hasError(this.secondaryUpdater, error);
    if ((!rc) && (!rc2)) return false; return true;
  }

  /** Another job of the set holds the updater's status (see isUpdaterEnabled): its message goes into error. */
  private static boolean hasError(com.alrero.backupcmd.IpcThread updater, ArrayUtil error)
  {
    return isUpdaterEnabled(updater, error);
  }

  protected void cleanupJob()
  {
  }

  /**
   * Returns the greatest log name with ".log" removed, by string order, or null for an empty
   * folder; for example "b.log", "c", "a.log" give "c".
   */
  protected final String getLatestRemoteBackupJob(ProjectInfo core, BackupSetType backupSet)
    throws BackupSetException
  {
    try
    {
      File log = JobLogger.getLogFolder(backupSet.getID(), core);
      FolderIterator ff = FolderIterator.create(log.getPath());
      String remoteBackupJob = null;
      while (ff.hasNext()) {
        String currentFolder = (String)ff.next();
        currentFolder = StringSplitter.stripSuffix(currentFolder, ".log");
        if ((remoteBackupJob != null) && (remoteBackupJob.compareTo(currentFolder) > 0))
          continue;
        remoteBackupJob = currentFolder;
      }

      return remoteBackupJob;
    }
    catch (Exception e)
    {
      String errMsg = this.messages.getMessage("FAILED_GET_LATEST_REMOTE_JOB");
      // Any failure while scanning the log folder is wrapped in BackupSetException.
      throw new BackupSetException(errMsg, e);
    }
  }

  protected final JobLogger getJobLogger()
  {
    return this.job.getLogger();
  }

  /**
   * The winner of tryRunInitJob sends the start pipe and reloads the previous job info; the inner
   * lock is on the same monitor and changes nothing.
   */
  protected void sendStartPipe() {
    synchronized (this.job) {
      if (this.job.tryRunInitJob(this.destination.getID())) {
        super.sendStartPipe();
        synchronized (this.job) {
          this.job.loadPreviousJobInfo();
        }
      }
    }
  }

  protected void sendFinishPipe() {
    try {
      synchronized (this.job) {
        if (this.job.checkRunEndJob(this.destination.getID()))
          super.sendFinishPipe();
      }
    } finally {
      // The completed event fires for every destination, even when sending the finish pipe throws.
      this.backupEvent.fireCompletedEvent(this.state);
    }
  }

  /**
   * Logs the start message and records the start in the statistics; its exceptions are only
   * printed, so logStartBackup goes on.
   */
  private synchronized void getProfileValue() {
    try {
      boolean isDbType = false;
      // These four set types count as database sets, and their messages add the source name.
      if (("Lotus Domino".equals(this.backupSet.getType())) || ("Microsoft Exchange Server".equals(this.backupSet.getType())) || ("Microsoft SQL Server".equals(this.backupSet.getType())) || ("Oracle Database Server".equals(this.backupSet.getType())))
      {
        isDbType = true;
      }

      String message = null;
      String jobType = null;
      // CDP tasks and runs without impersonation log as "Services" CDP or as manual "Backup"
      // messages; impersonated runs that are not CDP use the schedule messages.
      if ((!this.useImpersonation) || ((this instanceof CdpBackupTask))) {
        if ((this instanceof CdpBackupTask)) {
          if (isDbType) {
            message = this.messages.getMessage("BACKUP_START_CDP_DB_DEST", this.backupSet.getName(), this.backupSet.getID(), this.destination.getName(), this.destination.getID(), this.sourceName);
          }
          else
          {
            message = this.messages.getMessage("BACKUP_START_CDP_FILE_DEST", this.backupSet.getName(), this.backupSet.getID(), this.destination.getName(), this.destination.getID());
          }

          jobType = "Services";
        }
        else {
          if (isDbType) {
            message = this.messages.getMessage("BACKUP_START_MANUAL_DB_DEST", this.backupSet.getName(), this.backupSet.getID(), this.destination.getName(), this.destination.getID(), this.backupType, BooleanFormatter.format(this.job.isAborted()), this.sourceName);
          }
          else
          {
            message = this.messages.getMessage("BACKUP_START_MANUAL_FILE_DEST", this.backupSet.getName(), this.backupSet.getID(), this.destination.getName(), this.destination.getID(), this.backupType, BooleanFormatter.format(this.job.isAborted()));
          }

          jobType = "Backup";
        }
      }
      else {
        if (isDbType) {
          message = this.messages.getMessage("BACKUP_START_SCHEDULE_DB_DEST", this.backupSet.getName(), this.backupSet.getID(), this.destination.getName(), this.destination.getID(), this.sourceName);
        }
        else
        {
          message = this.messages.getMessage("BACKUP_START_SCHEDULE_FILE_DEST", this.backupSet.getName(), this.backupSet.getID(), this.destination.getName(), this.destination.getID());
        }

        jobType = "Services";
      }

      this.core.getLogManager().logInfo("BackupFileCmd.logStartBackupMsg", jobType, message);

      String backupSetId = this.backupSet.getID();
      String backupSetName = this.backupSet.getName();
      String backupSetType = this.backupSet.getType();
      String destPath = this.destination.getID();
      String destName = this.destination.getName();
      String destType = this.destination.getTypeName();

      BackupStatisticsEntry startedTime = this.statistics.logStart(backupSetId, backupSetName, backupSetType, this.jobName, destPath, destName, destType);

      Date startBackupTime = new Date(startedTime.getStartTime());
      // The start time returned by logStart becomes this destination's last backup time.
      this.statistics.setLastBackupTime(TimeUtil.format(startBackupTime), this.destination);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes the end record and last backup time, then logs a message chosen by the job status.
   */
  private synchronized void logBackupEnd() {
    String backupSetId = this.backupSet.getID();
    String backupSetName = this.backupSet.getName();
    String backupSetType = this.backupSet.getType();
    String destPath = this.destination.getID();
    String destName = this.destination.getName();
    String destType = this.destination.getTypeName();

    Date endBackupTime = new Date();
    JobStatus status;
    // The status is read under the state lock, and read again in the finally block.
    synchronized (this.state) {
      status = this.state.status;
    }
    try {
      this.statistics.logEnd(backupSetId, backupSetName, backupSetType, this.jobName, endBackupTime.getTime(), status, destPath, destName, destType);

      this.statistics.setLastBackupTime(TimeUtil.format(endBackupTime), this.destination);
    } catch (IOException e) {
      // A failed statistics write is only printed; the message below is still logged.
      e.printStackTrace();
    } finally {
      synchronized (this.state) {
        status = this.state.status;
      }
      // SUCCESSFUL logs info, ERROR logs an error with the state message, and any other status
      // logs a warning.
      if (JobStatus.SUCCESSFUL == status) {
        String message = null;
        String jobType = null;
        if ((!this.useImpersonation) || ((this instanceof CdpBackupTask))) {
          if ((this instanceof CdpBackupTask)) {
            message = this.messages.getMessage("BACKUP_END_CDP_DEST_SUCCESSFUL", this.backupSet.getName(), this.backupSet.getID(), this.destination.getName(), this.destination.getID());

            jobType = "Services";
          }
          else {
            message = this.messages.getMessage("BACKUP_END_MANUAL_DEST_SUCCESSFUL", this.backupSet.getName(), this.backupSet.getID(), this.destination.getName(), this.destination.getID(), this.backupType, BooleanFormatter.format(this.job.isAborted()));

            jobType = "Backup";
          }
        } else {
          message = this.messages.getMessage("BACKUP_END_SCHEDULE_DEST_SUCCESSFUL", this.backupSet.getName(), this.backupSet.getID(), this.destination.getName(), this.destination.getID());

          jobType = "Services";
        }
        this.core.getLogManager().logInfo("BackupFileCmd.logEndBackupMsg", jobType, message);
      }
      else if (JobStatus.ERROR == status) {
        String message = null;
        String jobType = null;
        if ((!this.useImpersonation) || ((this instanceof CdpBackupTask))) {
          if ((this instanceof CdpBackupTask)) {
            message = this.messages.getMessage("BACKUP_END_CDP_DEST_WITH_ERROR", this.backupSet.getName(), this.backupSet.getID(), this.destination.getName(), this.destination.getID(), this.state.getMessage());

            jobType = "Services";
          }
          else {
            message = this.messages.getMessage("BACKUP_END_MANUAL_DEST_WITH_ERROR", this.backupSet.getName(), this.backupSet.getID(), this.destination.getName(), this.destination.getID(), this.backupType, BooleanFormatter.format(this.job.isAborted()), this.state.getMessage());

            jobType = "Backup";
          }
        } else {
          message = this.messages.getMessage("BACKUP_END_SCHEDULE_DEST_WITH_ERROR", this.backupSet.getName(), this.backupSet.getID(), this.destination.getName(), this.destination.getID(), this.state.getMessage());

          jobType = "Services";
        }
        this.core.getLogManager().logError("BackupFileCmd.logEndBackupMsg", jobType, message);
      }
      else {
        String message = null;
        String jobType = null;
        if ((!this.useImpersonation) || ((this instanceof CdpBackupTask))) {
          if ((this instanceof CdpBackupTask)) {
            message = this.messages.getMessage("BACKUP_END_CDP_DEST_WITH_WARNING", this.backupSet.getName(), this.backupSet.getID(), this.destination.getName(), this.destination.getID());

            jobType = "Services";
          }
          else {
            message = this.messages.getMessage("BACKUP_END_MANUAL_DEST_WITH_WARNING", this.backupSet.getName(), this.backupSet.getID(), this.destination.getName(), this.destination.getID(), this.backupType, BooleanFormatter.format(this.job.isAborted()));

            jobType = "Backup";
          }
        } else {
          message = this.messages.getMessage("BACKUP_END_SCHEDULE_DEST_WITH_WARNING", this.backupSet.getName(), this.backupSet.getID(), this.destination.getName(), this.destination.getID());

          jobType = "Services";
        }
        this.core.getLogManager().logWarn("BackupFileCmd.logEndBackupMsg", jobType, message);
      }
    }
  }

  /**
   * Returns the shared statistics object.
   */
  protected final BackupStatistics createResult()
  {
    return this.statistics;
  }

  protected void afterUpload()
  {
    // Retention runs only when core exists and job reports isAborted().
    if ((this.core != null) && (this.job.isAborted())) {
      if (this.backupEvent != null) {
        this.messages.getMessage("BS_START_RETENTION_POLICY");

        BackupLogEvent log = new BackupLogEvent();
        log.message = "";

        this.backupEvent.fireLogBackupEvent(log);
      }
      this.retentionRunner = this.core.getScheduleManager();
      BackupSetType.isLegacyIndex();
      SpaceFreeUpLog logger = new SpaceFreeUpLog(this.core.getHomeDir());
      ProxySettings proxy = this.core.getProfile().getProxySettings();
      // Runs the retention jobs for this set and destination with the open cloud session, sending
      // their messages through eventListener2.
      this.retentionRunner.runJobs(this.backupSet, this.destination, false, logger, this.eventListener2, proxy, true, this.cloudSession);

      if (this.backupEvent != null) {
        this.messages.getMessage("BS_END_RETENTION_POLICY");

        BackupLogEvent log = new BackupLogEvent();
        log.message = "";

        this.backupEvent.fireLogBackupEvent(log);
      }
    }
  }

  /**
   * This and the two methods below send to the all-destination events rather than to this
   * destination's events.
   */
  protected final void logInfo(Object obj)
  {
    this.backupEvent.fireLogAllDestinationInfoEvent(obj);
  }

  protected final void logWarn(Object obj) {
    this.backupEvent.fireLogAllDestinationWarnEvent(obj);
  }

  protected final void logError(Object obj) {
    this.backupEvent.fireLogAllDestinationErrorEvent(obj);
  }

  public void executeBackup() {
    try {
      super.executeBackup();
    } finally {
      // Runs even when the backup throws, so the flags on job never keep a failed run's state.
      clearDestinationState();
    }
  }

  protected final void initHook()
  {
    // Only when shortcut resolution is enabled and the set is of type FILE.
    if ((!AppConfig.RESOLVE_SHORTCUTS) || (!"FILE".equals(this.backupSet.getType()))) {
      return;
    }
    try {
      ArrayList shortcuts = this.backupSet.getShortcutPaths();
      this.backupSet.getBackupSources().addAll(shortcuts);
    }
    catch (Exception ee)
    {
      // A failure is logged and the backup goes on with the sources it already has.
      String errMsg = this.messages.getMessage("FAILED_TO_RESOLVE_BACKUP_SOURCE_SHORTCUT_PATH", ee.getMessage());
      this.backupEvent.fireLogErrorEvent(errMsg);
    }
  }

  /**
   * Lets LogEventForwarder reach this instance's event sink.
   */
  static BackupSetEvent getBackupEvent(CloudDestinationBackup backup)
  {
    return backup.backupEvent;
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast is unchecked and erased, so the throwable leaves as it is; the RuntimeException
    // return type only lets callers write throw rethrow(t).
    throw (T) thrown;
  }
}
