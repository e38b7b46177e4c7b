/*
 * Receives general error and info events and passes each message's string form to the owning
 * UserScheduler. UserScheduler writes it to its log as a timestamped error or info line.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.EventMessage;
import com.ixdaria.afc.event.GeneralEventAdapter;

/**
 * Writes the events of a user scheduler's general event source to its log.
 */
final class BackupSetEventForwarder extends GeneralEventAdapter {

  /**
   * The scheduler whose log receives every message; it is set once, at construction.
   */
  private final UserScheduler scheduler;

  /**
   * Constructor for BackupSetEventForwarder.
   *
   * @param s UserScheduler
   */
  BackupSetEventForwarder(UserScheduler s) {

    scheduler = s;
  }

  public final void onGeneralError(EventMessage e) {

    UserScheduler.forwardError(scheduler, e.toString());
  }

  public final void onGeneralInfo(EventMessage e) {

    UserScheduler.forwardInfo(scheduler, e.toString());
  }
}
