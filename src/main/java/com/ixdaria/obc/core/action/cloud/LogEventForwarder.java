/*
 * Passes log events and job events from the retention run to the owning backup's BackupSetEvent.
 * Info, warn and error go to the matching fire method, plain messages are treated as info, and
 * onLog picks the method by the event's level string. Every method does nothing when the owner has
 * no event sink.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BaseEvent;
import com.alrero.backupcmd.LogListenerAdapter;
import com.alrero.backupcmd.LogMessageEvent;

final class LogEventForwarder extends LogListenerAdapter implements com.alrero.backupcmd.JobProgressListener
{
  private final CloudDestinationBackup owner;

  LogEventForwarder(CloudDestinationBackup owner)
  {
    this.owner = owner;
  }

  // The messages of the retention job (JobProgressListener) go the same way.
  public final void infoEvent(com.ixdaria.afc.event.JobEvent e)
  {
    if (CloudDestinationBackup.getBackupEvent(this.owner) != null)
      CloudDestinationBackup.getBackupEvent(this.owner).fireLogInfoEvent(String.valueOf(e.getContent()));
  }

  public final void warnEvent(com.ixdaria.afc.event.JobEvent e)
  {
    if (CloudDestinationBackup.getBackupEvent(this.owner) != null)
      CloudDestinationBackup.getBackupEvent(this.owner).fireLogWarnEvent(String.valueOf(e.getContent()));
  }

  public final void errorEvent(com.ixdaria.afc.event.JobEvent e)
  {
    if (CloudDestinationBackup.getBackupEvent(this.owner) != null)
      CloudDestinationBackup.getBackupEvent(this.owner).fireLogErrorEvent(String.valueOf(e.getContent()));
  }

  /**
   * Plain job messages are logged at info level.
   */
  public final void messageEvent(com.ixdaria.afc.event.JobEvent e)
  {
    infoEvent(e);
  }

  public final void onError(BaseEvent event)
  {
    if (CloudDestinationBackup.getBackupEvent(this.owner) != null)
      CloudDestinationBackup.getBackupEvent(this.owner).fireLogErrorEvent(event.toString());
  }

  public final void onWarn(BaseEvent event)
  {
    if (CloudDestinationBackup.getBackupEvent(this.owner) != null)
      CloudDestinationBackup.getBackupEvent(this.owner).fireLogWarnEvent(event.toString());
  }

  public final void onInfo(BaseEvent event)
  {
    if (CloudDestinationBackup.getBackupEvent(this.owner) != null)
      CloudDestinationBackup.getBackupEvent(this.owner).fireLogInfoEvent(event.toString());
  }

  /**
   * The event must be a LogMessageEvent, or the cast throws; any level other than "WARN" or
   * "ERROR", null included, is logged as info.
   */
  public final void onLog(BaseEvent event)
  {
    if (CloudDestinationBackup.getBackupEvent(this.owner) == null) return;
    LogMessageEvent logEvent = (LogMessageEvent)event;
    if ("WARN".equals(logEvent.getLevel()))
      CloudDestinationBackup.getBackupEvent(this.owner).fireLogWarnEvent(event.toString());
    else if ("ERROR".equals(logEvent.getLevel()))
      CloudDestinationBackup.getBackupEvent(this.owner).fireLogErrorEvent(event.toString());
    else
      CloudDestinationBackup.getBackupEvent(this.owner).fireLogInfoEvent(event.toString());
  }
}
