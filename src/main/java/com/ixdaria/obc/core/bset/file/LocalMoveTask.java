/*
 * Reports one move through the event sink, then asks the cloud manager to move the stored entry
 * from the file path to the full path, and finally records the file for folder checksum.
 * needsChecksum is the hook a subclass changes; ChecksumMoveTask returns true. shouldSkip reuses
 * MoveFileTask's directory-containment test.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.event.LogUploadProgressEvent;
import com.ixdaria.afc.event.SetLocalProcessEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.QueuedTask;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.ResourceSource;

/**
 * Processes a MOVE command on the local destination.
 */
public class LocalMoveTask extends CloudBackupRequestTask {

   public LocalMoveTask(RequestGenerator taskParams, BackupFileLocal backupFile, CloudInfo bfsCloud, MAPIExMessageBackupManager mapiMessageBackupManager, JobState jobState, ResourceSource resources) {
      super(taskParams, backupFile, bfsCloud, mapiMessageBackupManager, jobState, resources);
   }

   protected boolean needsChecksum() {
      return false;
   }

   public final boolean shouldSkip(QueuedTask task) {
      // detect if this backup file lies inside the directory of the given task
      return MoveFileTask.checkInside(this, task);
   }

   public void run() {
      String filePath = this.backupFile.getFilePath();
      String fullPath = this.backupFile.getFullPath();
      // The display forms of both paths are taken before the try, so the error message below can
      // use them.
      String oldQuote = this.getDisplayFilePath(this.backupFile);
      String newQuote = this.getDisplayFullPath(this.backupFile);

      try {
         String bname = this.resources.getMessage("BS_GENERAL_MSG", this.resources.getMessage("MOVE"), this.resources.getMessage("FILE"));
         // The progress event reports 100 before the move is attempted.
         LogUploadProgressEvent event = new LogUploadProgressEvent("mov", new StringBuffer("[").append(bname).append("]").toString(), oldQuote, newQuote, 100);
         this.eventSink.fireLogUploadEvent(event);
         this.eventSink.fireMoveLocalEvent(this.backupFile);

         // needsChecksum is passed through, so the subclass decides whether the move carries a
         // checksum.
         this.cloudManager.move(filePath, fullPath, ownerId, this.backupFile, this.cloudInfo, this.needsChecksum());
         SetLocalProcessEvent action = new SetLocalProcessEvent();
         this.eventSink.fireSetLocalProcessEvent(action);

         // Success, record for folder checksum
         this.uploadStats.recordChecksum(this.backupFile);
      } catch (Throwable e) {
         // Any Throwable is caught, so run never throws. The file is counted as failed and the
         // error is logged with both paths.
         this.uploadStats.recordFile(this.backupFile, false);
         String stackTraceMsg = ExceptionUtil.format(e);
         String errorMsgCode = "BS_EXTRA_LOCAL_PROCESS_MOVED_FILE_ERROR";
         String msg = this.resources.getMessage(errorMsgCode, new StringBuffer().append(oldQuote).append(" -> ").append(newQuote).toString(), stackTraceMsg);
         this.eventSink.fireLogErrorEvent(msg);
      }
   }
}
