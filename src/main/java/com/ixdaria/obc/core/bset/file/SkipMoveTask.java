/*
 * Turns on the inherited overwrite flag at construction, so a cancel arriving after a
 * PendingBackupGenerator has completed is ignored.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.ResourceSource;

public final class SkipMoveTask extends UpdatePermissionTask2 {

   public SkipMoveTask(RequestGenerator taskParams, BackupFileLocal backupFile, CloudInfo bfsCloud, MAPIExMessageBackupManager mapiMessageBackupManager, JobState jobState, ResourceSource resources) {
      super(taskParams, backupFile, bfsCloud, mapiMessageBackupManager, jobState, resources);

      ((UpdatePermissionTask2)this).setOverwrite();
   }

   /**
    * With overwrite set and a completed PendingBackupGenerator, cancel does nothing. Every other
    * case cancels through the parent.
    */
   public final void cancel() {
      // The instanceof test guards the cast below; any other generator type goes straight to
      // super.cancel.
      if (this.overwrite && this.taskParams instanceof PendingBackupGenerator) {
         // Completion is read at each cancel call, so a cancel before completion still goes
         // through, and one after it returns early.
         if (((PendingBackupGenerator)this.taskParams).isCompleted()) {
            return;
         }
      }
      super.cancel();
   }
}
