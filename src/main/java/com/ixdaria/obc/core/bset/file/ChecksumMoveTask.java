/*
 * Moves a file or directory tree that is already stored, found under its checksum path in a
 * RemoteBDB, to the backup file's full path, always asking for a checksum. run looks up the stored
 * node and passes it to moveTree, which walks the tree depth-first. For each node, any entry
 * already at the destination path goes through a FileMoveTask first. Files are then loaded into
 * this task and moved through the inherited LocalMoveTask.run. Each directory ends with a
 * MOVE_DELETE task once its children are done. signal wakes threads waiting on the queue's
 * monitor.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.Signalable;
import com.ixdaria.ani.util.FileNode;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.UploadType;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.UploadRequest;

import java.io.FileNotFoundException;

public final class ChecksumMoveTask extends LocalMoveTask implements Signalable {

   private RemoteBDB checksumSource;
   private CdpQueue queue;
   /**
    * Set in run before moveTree uses it to join child names onto paths.
    */
   private String separator;

   public ChecksumMoveTask(RequestGenerator taskParams, BackupFileLocal backupFile, CloudInfo transport, JobState jobState, RemoteBDB checksumSource, CdpQueue checksumTarget) {
      super(taskParams, backupFile, transport, null, jobState, null);

      this.checksumSource = checksumSource;
      this.queue = checksumTarget;
   }

   protected final boolean needsChecksum() {
      return true;
   }

   public final void signal() {
      if (this.queue != null) {
         // queue may be null, and notify must hold the queue's monitor, which is why it is locked
         // here.
         synchronized(this.queue) {
            this.queue.notify();
         }
      }
   }

   public final void run() {
      String currentPath = this.backupFile.getFullPath();
      String deletePath = this.backupFile.getFilePath();

      String tempPath = this.backupFile.getChecksumPath();
      // Nothing to move when the checksum path already equals the destination.
      if (tempPath.equals(currentPath)) {
         return;
      }

      try {
         this.separator = NameDecoder.getSeparator(deletePath);

         // Handle already uploaded files
         BackupFile found = this.checksumSource.findLatestFile(tempPath);
         if (found == null) {
            // With no stored node under the checksum path there is nothing to move, and nothing is
            // logged.
            return;
         }

         // leaf node is a file
         if (!found.isDir()) {
            // A plain file is first moved by a NewFileTask from the file path to the full path,
            // and then still passes through moveTree.
            this.moveFile(NameDecoder.normalizePath(deletePath), NameDecoder.normalizePath(currentPath));
         }

         this.moveTree(found, currentPath, deletePath);

      } catch (Exception e) {
         // Failures are logged with both paths and the stack trace, not rethrown.
         String stackTraceMsg = ExceptionUtil.format(e);
         String errorMsgCode = "BS_EXTRA_LOCAL_PROCESS_MOVED_FILE_ERROR";
         String msg = this.resources.getMessage(errorMsgCode, new StringBuffer().append(tempPath).append(" -> ").append(currentPath).toString(), stackTraceMsg);
         this.eventSink.fireLogErrorEvent(msg);
      }
   }

   // moves the requested node to dstPath, recursing into directories
   private void moveTree(BackupFile requested, String dstPath, String srcPath) {
      // stopped is checked at every level, so a stop ends the walk before the next child.
      if (this.stopped) {
         return;
      }
      if (requested == null) {
         return;
      }
      try {
         String tempDir = "Current";

         // a file already stored at the destination path is processed first
         BackupFileIterator sourceNodes = this.cloudManager.getFiles(tempDir, dstPath);
         // Only the first entry listed at the destination path is processed.
         if (sourceNodes.hasNext()) {
            BackupFile source = sourceNodes.nextFile();
            BackupFileLocal task = new BackupFileLocal(source);

            FileMoveTask corruptedTask = new FileMoveTask(this.taskParams, task, this.cloudManager, this.sequenceCounter, this.checksumSource, null);
            corruptedTask.run();
         }

         if (requested.isDir()) {
            this.moveFile(srcPath, dstPath);
         } else {
            String path = requested.getFullPath();
            // super.run reads this.backupFile, so the field is replaced with the stored node
            // before the call: its source becomes the node's path and its destination dstPath. The
            // field stays replaced afterwards.
            this.backupFile = new BackupFileLocal(requested);
            this.backupFile.setFilePath(path);
            this.backupFile.setFullPath(dstPath);
            this.backupFile.setChecksumPath(null);
            this.backupFile.setUploadType(UploadType.COPY);

            // count the file as processed
            this.uploadStats.recordFile(this.backupFile, true);

            super.run();
         }
      } catch (FileNotFoundException e) {
         // ignored
      }

      // recurse into the children of a directory
      if (!requested.isDir()) {
         return;
      }
      String checksumPath = requested.getFullPath();
      BackupFileIterator nodes = this.cloudManager.listChildren("Current", checksumPath);
      while (nodes.hasNext()) {
         BackupFile node = nodes.nextFile();
         String name = node.getName();

         // The separator is added only when missing: dstPath "/a" with child "b" gives "/a/b", and
         // "/a/" gives the same.
         this.moveTree(node, new StringBuffer().append(dstPath).append(
               dstPath.endsWith(this.separator) ? "" : this.separator).append(name).toString(),
               new StringBuffer().append(srcPath).append(srcPath.endsWith(this.separator) ? "" : this.separator).append(name).toString());
      }

      // finally process the directory itself
      BackupFileLocal task = new BackupFileLocal(requested);

      String path = requested.getFullPath();
      task.setFilePath(path);
      task.setFullPath(path);
      task.setCanonicalPath(path);
      // Because this runs after the children loop, a directory's MOVE_DELETE comes only after all
      // its contents are handled.
      task.setUploadType(UploadType.MOVE_DELETE);

      FileMoveTask corruptedTask = new FileMoveTask(this.taskParams, task, this.cloudManager, this.sequenceCounter, this.checksumSource, null);
      corruptedTask.run();
   }

   private void moveFile(String srcPath, String dstPath) {
      FileNode path = NameDecoder.toFileNode(srcPath, true);
      UploadRequest req = this.taskParams.getTaskHandler();
      BackupFileLocal task = req.createBackupFile(path, dstPath);
      task.setUploadType(UploadType.NEW_FILE);

      NewFileTask corruptedTask = new NewFileTask(this.taskParams, task, this.cloudManager, this.sequenceCounter, this.checksumSource, null);
      corruptedTask.run();
   }
}
