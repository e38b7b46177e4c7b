/*
 * Marks the owning BackupSetChangeFile2 as aborted when its event source reports a stop, close,
 * abort or cancel; process then ignores every later file.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.BackupSetAdapter;
import com.ixdaria.afc.event.EventMessage;

final class BackupSetAbortListener extends BackupSetAdapter {
  private final BackupSetChangeFile2 owner;
  
  BackupSetAbortListener(BackupSetChangeFile2 owner) { this.owner = owner; }
  
  public final void onStop(EventMessage event) { owner.aborted = true; }
  
  public final void onClose() { owner.aborted = true; }
  
  public final void onAbort(EventMessage event) { owner.aborted = true; }
  
  public final void onCancel() { owner.aborted = true; }
}
