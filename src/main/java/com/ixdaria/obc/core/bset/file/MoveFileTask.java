/*
 * Sends a move request for one backup file over its own transport, then calls sendBackupBlock and
 * records success or failure in the upload statistics. The request carries the inner file path,
 * the "Current" root, the new full path, and a snapshot of the running totals. The static
 * containment test here is shared with LocalMoveTask. Through it, shouldSkip answers true when a
 * queued new-file or seed task covers a directory holding this file.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.LogUploadEvent;
import com.ixdaria.afc.event.SetLocalProcessEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.QueuedTask;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.BackupFileRequest;
import com.alrero.backupcmd.EmptyHolder;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.RequestParams;

public final class MoveFileTask extends AbstractBackupRequestTask {

   public MoveFileTask(RequestGenerator taskParams, BackupFileLocal backupFile, JobState jobState, BackupSetFile backupFileManager, MAPIExMessageBackupManager mapiMessageBackupManager) throws FileExpt {
      super(taskParams, backupFile, createTransport(taskParams, taskParams.getSixthCachedClass()), jobState, null, mapiMessageBackupManager, null);
   }

   public final boolean shouldSkip(QueuedTask task) {
      // detect if this backup file lies inside the directory of the given task
      return MoveFileTask.checkInside(this, task);
   }

   /**
    * Package-level entry point, so LocalMoveTask can share the same test.
    */
   static boolean checkInside(AbstractBackupRequestTask source, QueuedTask task) {
      return isInsideDirectory(source, task);
   }

   private static boolean isInsideDirectory(AbstractBackupRequestTask source, QueuedTask task) {
      // Only NewFileBackupTask and SeedBackupTask count; any other queued task gives false.
      if (task instanceof NewFileBackupTask || task instanceof SeedBackupTask) {
         AbstractBackupRequestTask sourceTask = (AbstractBackupRequestTask)task;
         String sourcePath = source.getBackupFile().getFullPath();
         String taskPath = sourceTask.backupFile.getFullPath();
         // the task's file must be a folder and sourcePath must start with its path
         if (sourceTask.backupFile.isDir() && sourcePath.startsWith(taskPath)) {
            return true;
         }
      }
      return false;
   }

   public final void run() {
      // A stopped task returns before anything is sent or logged.
      if (this.stopped)
         return;

      String filePath = this.backupFile.getFilePath();
      String fullPath = this.backupFile.getFullPath();
      String permission = this.backupFile.getFilePermission();
      String fileType = this.backupFile.getExtType();
      String backupJob = this.backupFile.getBackupJob();

      String bfsRootDir = "Current";
      String processingFileMsg = this.resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", this.resources.getMessage(this.getProcessMessageKey(8)));
      String oldQuote = this.getDisplayFilePath(this.backupFile);
      String newQuote = this.getDisplayFullPath(this.backupFile);

      // The totals are read from uploadStats at this moment, so the request carries the counts as
      // of sending.
      BackupFileRequest req = new BackupFileRequest(this.ownerId, backupJob, filePath, // inner path
            bfsRootDir, // bfs root directory (current)
            fullPath,// current relative full path
            permission, // permission
            fileType, // type
            "400", // mode
            this.uploadStats.getTotalCount(), // current total file number
            this.uploadStats.getFileCount(), // current file number
            this.uploadStats.getTotalBytes(false), // current size consumed
            this.uploadStats.getTotalSize()// current total size
      );

      String msgCode = processingFileMsg;
      String logMsg = this.resources.getMessage("BS_GENERAL_MSG", msgCode, new StringBuffer().append(oldQuote).append(" -> ").append(newQuote).toString());

      new EmptyHolder();
      new RequestParams("info", logMsg, "mov", false);

      String bname = this.resources.getMessage("BS_GENERAL_MSG", this.resources.getMessage("MOVE"), this.resources.getMessage("FILE"));
      LogUploadEvent event = new LogUploadEvent("mov", new StringBuffer("[").append(bname).append("]").toString(), oldQuote, newQuote);
      new SetLocalProcessEvent();

      // The request is sent before the info and upload events fire, and before sendBackupBlock
      // runs.
      this.transport.send(req);
      this.eventSink.fireLogInfoEvent(logMsg);
      this.eventSink.fireLogUploadEvent(event);

      // TaskInterruptedExpt is caught ahead of Throwable, so an interrupted move is neither
      // counted as failed nor logged.
      try {
         this.sendBackupBlock();
         this.uploadStats.recordChecksum(this.backupFile);
      } catch (TaskInterruptedExpt e) {
         // interrupted, nothing to report
      } catch (Throwable e) {
         // Any other failure counts the file as failed and logs both paths with the stack trace,
         // using the message key from getProcessMessageKey(9).
         this.uploadStats.recordFile(this.backupFile, false);
         String stackTraceMsg = ExceptionUtil.format(e);
         String errorMsgCode = this.getProcessMessageKey(9);
         String msg = this.resources.getMessage(errorMsgCode, new StringBuffer().append(oldQuote).append(" -> ").append(newQuote).toString(), stackTraceMsg);
         this.eventSink.fireLogErrorEvent(msg);
      }
   }
}
