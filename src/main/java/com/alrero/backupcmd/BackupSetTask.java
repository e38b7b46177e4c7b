/*
 * Contract between the user scheduler and a per-set scheduler: run does the work, update swaps in
 * changed settings, and stop ends run.
 */
package com.alrero.backupcmd;

import com.ixdaria.obx.cxp.cloud.BackupSet;

/**
 * A scheduler task of one backup set, as the user scheduler handles it.
 */
public interface BackupSetTask extends Runnable
{
  BackupSet getBackupSet();

  /** Takes the changed settings of the same backup set. */
  void update(BackupSet backupSet);

  void stop();

  /** How log lines name a backup set, e.g. "[Documents (1700000000000)]". */
  static String getDisplayName(BackupSet backupSet)
  {
    // A null set gives "[]"; otherwise the name and ID go in brackets.
    return backupSet == null ? "[]" : "[" + backupSet.getName() + " (" + backupSet.getId() + ")]";
  }
}
