/*
 * Receives the routine job's error and info events as a ProgressEventListener and writes each
 * message's text to the owning UserScheduler's log as an error or info line.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.EventMessage;

/**
 * Writes the routine job's events to the user scheduler's log.
 */
final class ProgressEventForwarder extends ProgressEventListener {

  private final UserScheduler scheduler;

  /**
   * Constructor for ProgressEventForwarder.
   *
   * @param s UserScheduler
   */
  ProgressEventForwarder(UserScheduler s) {

    scheduler = s;
  }

  public final void onError(EventMessage e) {

    UserScheduler.forwardError(scheduler, e.toString());
  }

  public final void onInfo(EventMessage e) {

    UserScheduler.forwardInfo(scheduler, e.toString());
  }
}
