/*
 * Receives backup set error and info events and passes each message's text to UserScheduler.
 * UserScheduler writes it to that scheduler's log as an error or info line.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.EventMessage;

/**
 * Writes the events of a user scheduler's backup set event source to its log.
 */
final class GeneralEventForwarder extends BackupSetEventAdapter {

  private final UserScheduler scheduler;

  GeneralEventForwarder(UserScheduler scheduler) {

    this.scheduler = scheduler;
  }

  public final void onBackupSetError(EventMessage e) {

    UserScheduler.forwardError(scheduler, e.toString());
  }

  public final void onBackupSetInfo(EventMessage e) {

    UserScheduler.forwardInfo(scheduler, e.toString());
  }
}
