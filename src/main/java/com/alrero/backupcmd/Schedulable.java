/*
 * Constants shared by the scheduler's long-running parts, plus the stop hook that ends one of
 * them. DEBUG switches console tracing and is read only once, when the interface is initialised,
 * so setting the property later changes nothing. LOG_FILE_PATH is relative, so it is resolved
 * against a user home.
 */
package com.alrero.backupcmd;

import java.io.File;

/**
 * A part of the scheduler service that runs until stopped (cbs, Scheduler, UserScheduler).
 */
public interface Schedulable
{
  /** Console tracing of the scheduler, on with -Dcom.ixdaria.obcs.sch.debug=true. */
  boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obcs.sch.debug"));

  /** The scheduler log inside a user home. */
  String LOG_FILE_PATH = "log" + File.separator + "scheduler.log";

  void stop();
}
