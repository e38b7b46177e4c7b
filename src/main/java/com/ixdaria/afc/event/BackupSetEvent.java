/*
 * Turns each typed fire method into a call of the inherited fire with an ordered list of handler
 * names. on builds the list as "on" + name followed by the aliases, while interrupt appends the
 * three generic stop handlers and wraps the detail with an InterruptSource. An interrupting flag,
 * guarded by the instance lock, spans the whole delivery of one interrupt. Any interrupt fired on
 * this instance meanwhile, whether from a listener or from another thread, returns at once and is
 * dropped, not queued. destinationID is only stored and returned.
 */
package com.ixdaria.afc.event;

/**
 * The events of one backup set run (for one destination, when built with its ID). Each
 * fireXxxEvent(message) calls the onXxx handler (and the aliases named below) of every registered
 * listener; see GeneralEvent for how a handler is chosen. Interrupts and stops also call the
 * generic onInterrupted(InterruptSource), onInterrupt and onStop handlers; an interrupt that a
 * listener fires again on this event while it is being delivered is not delivered twice.
 */
public class BackupSetEvent extends GeneralEvent
{
    private final String destinationID;
    /**
     * True only while an interrupt is being delivered; it is read and written under the instance
     * lock.
     */
    private boolean interrupting;

    public BackupSetEvent()
    {
        // The form with no destination, for which getDestinationID returns null.
        this(null);
    }

    public BackupSetEvent(String destinationID)
    {
        this.destinationID = destinationID;
    }

    public String getDestinationID()
    {
        return destinationID;
    }

    private void on(String name, Object message, String... aliases)
    {
        // Handler names follow in the order given, primary name first; for example,
        // on("StartBackup", m, "onBackupStart") fires with {"onStartBackup", "onBackupStart"}.
        String[] handlers = new String[aliases.length + 1];
        handlers[0] = "on" + name;
        System.arraycopy(aliases, 0, handlers, 1, aliases.length);
        fire(message, handlers);
    }

    private void interrupt(String source, String name, Object detail, String... aliases)
    {
        // The test and the set happen under one lock, so of two concurrent interrupts only one
        // gets through.
        synchronized (this)
        {
            if (interrupting)
            {
                return;
            }
            interrupting = true;
        }
        try
        {
            // For fireInterruptedByUserEvent the list is {"onInterruptedByUser", "onStopByUser",
            // "onUserStop", "onInterrupted", "onInterrupt", "onStop"}; with no aliases, the three
            // generic names follow the primary name directly.
            String[] handlers = new String[aliases.length + 4];
            handlers[0] = "on" + name;
            System.arraycopy(aliases, 0, handlers, 1, aliases.length);
            handlers[aliases.length + 1] = "onInterrupted";
            handlers[aliases.length + 2] = "onInterrupt";
            handlers[aliases.length + 3] = "onStop";
            // Handlers get a two-element message: the InterruptSource, which tags where the
            // interrupt came from, and the bare detail.
            fire(new Object[] { new InterruptSource(source, detail), detail }, handlers);
        }
        finally
        {
            // Cleared in finally, so an exception from a listener does not block every later
            // interrupt.
            synchronized (this)
            {
                interrupting = false;
            }
        }
    }

    // general messages; the set name and ID only say which set the message is about

    public void fireInfoEvent(Object message, String setName, String setID)
    {
        // setName and setID are ignored; the message goes out through the one-argument
        // fireInfoEvent.
        fireInfoEvent(message);
    }

    public void fireSystemInfoEvent(Object message, String setName, String setID)
    {
        // As above, the set name and ID do not reach the listeners.
        fireSystemInfoEvent(message);
    }

    public void firePreBackupError(String message)
    {
        on("PreBackupError", message);
    }

    // interrupts and stops

    public void fireInterruptedByUserEvent(String message)
    {
        // A user stop also calls the stop-by-user aliases, which fireInterruptedByIPC shares, so
        // listeners see both kinds of stop through the same handlers.
        interrupt("USER", "InterruptedByUser", message, "onStopByUser", "onUserStop");
    }

    public void fireInterruptedBySchedulerEvent(String message)
    {
        interrupt("SCHEDULER", "InterruptedByScheduler", message, "onStopByScheduler", "onScheduledStop");
    }

    public void fireInterruptedByQuotaEvent(String message)
    {
        // A String argument binds to this overload at compile time; both overloads fire the same
        // handlers and differ only in the detail they pass.
        interrupt("QUOTA", "InterruptedByQuota", message);
    }

    /** The quota interrupt with the server's reason (its text and the job's end code). */
    public void fireInterruptedByQuotaEvent(Object reason)
    {
        interrupt("QUOTA", "InterruptedByQuota", reason);
    }

    public void fireInterruptedByErrorEvent(String message)
    {
        interrupt("ERROR", "InterruptedByError", message);
    }

    public void fireInterruptedByRunning(String message)
    {
        interrupt("RUNNING", "InterruptedByRunning", message, "onStillRunning");
    }

    public void fireStopByJobInterruptedEvent(String message)
    {
        interrupt("JOB_INTERRUPTED", "StopByJobInterrupted", message);
    }

    public void fireStopByServerStoppedEvent(String message)
    {
        interrupt("SERVER_STOPPED", "StopByServerStopped", message);
    }

    public void fireStopByDeleteUserEvent(String message)
    {
        interrupt("USER_NOT_EXIST", "StopByDeleteUser", message);
    }

    public void fireStopByLockUserEvent(String message)
    {
        interrupt("USER_LOCKED", "StopByLockUser", message);
    }

    public void fireStopByUserSuspendedEvent(String message)
    {
        interrupt("USER_SUSPENDED", "StopByUserSuspended", message);
    }

    /** A stop asked for through the IPC directory (with its optional parameter). */
    public void fireInterruptedByIPC(String parameter)
    {
        // Uses the same aliases as a user stop, but the source is tagged as IPC.
        interrupt("IPC", "InterruptedByIPC", parameter, "onStopByUser", "onUserStop");
    }

    /** The end of the run, with its final state. */
    public void fireCompletedEvent(Object state)
    {
        on("Completed", state);
    }

    /** The server's quota reply; the interrupt itself comes with fireInterruptedByQuotaEvent. */
    public void fireQuotaExceededEvent(String reply)
    {
        on("QuotaExceeded", reply);
    }

    // backup progress

    public void fireStartBackupEvent(String message)
    {
        // Reaches listeners whose handler is named either onStartBackup or onBackupStart.
        on("StartBackup", message, "onBackupStart");
    }

    public void fireStartBackupReadyEvent(String message)
    {
        on("StartBackupReady", message);
    }

    public void fireStartSnapShotEvent(String message)
    {
        // Reaches listeners whose handler is named either onStartSnapShot or onSnapshotStart.
        on("StartSnapShot", message, "onSnapshotStart");
    }

    public void fireSetCurrentFilenameEvent(String fileName)
    {
        on("SetCurrentFilename", fileName);
    }

    public void fireSetEstimatedTimeLeftInfoEvent(EstimatedTimeLeftInfo info)
    {
        on("SetEstimatedTimeLeftInfo", info);
    }

    public void fireSetUploadedInfoEvent(UploadedInfo info)
    {
        on("SetUploadedInfo", info);
    }

    public void fireSetTotalPercentEvent(Integer percent)
    {
        on("SetTotalPercent", percent);
    }

    public void fireSetTotalDeltaPercentEvent(Integer percent)
    {
        on("SetTotalDeltaPercent", percent);
    }

    public void fireSetTransferRateEvent(Long bitsPerSecond)
    {
        on("SetTransferRate", bitsPerSecond);
    }

    public void fireSetLocalProcessEvent(Object process)
    {
        on("SetLocalProcess", process);
    }

    // files done in the local copy

    public void fireCopyLocalEvent(Object file)
    {
        on("CopyLocal", file);
    }

    public void fireMoveLocalEvent(Object file)
    {
        on("MoveLocal", file);
    }

    public void fireDeleteLocalEvent(Object file)
    {
        on("DeleteLocal", file);
    }

    public void fireUpdateLocalEvent(Object file)
    {
        on("UpdateLocal", file);
    }

    public void fireUpdatePermissionLocalEvent(Object file)
    {
        on("UpdatePermissionLocal", file);
    }

    public void fireUpdateHeaderLocalEvent(Object file)
    {
        on("UpdateHeaderLocal", file);
    }

    // logs

    public void fireLogInfoEvent(Object message)
    {
        // Also reaches listeners whose handler is named logInfo.
        on("LogInfo", message, "logInfo");
    }

    /** An info line; a hidden one goes to the hidden-info handlers only. */
    public void fireLogInfoEvent(String message, boolean hidden)
    {
        // Hidden lines go only to onLogHideInfo, never to onLogInfo or logInfo.
        if (hidden)
        {
            fireLogHideInfoEvent(message);
        }
        else
        {
            fireLogInfoEvent(message);
        }
    }

    public void fireLogWarnEvent(Object message)
    {
        // The handler may be named onLogWarn, onLogWarning, logWarn or logWarning.
        on("LogWarn", message, "onLogWarning", "logWarn", "logWarning");
    }

    public void fireLogErrorEvent(Object message)
    {
        // Also reaches listeners whose handler is named logError.
        on("LogError", message, "logError");
    }

    /** The path is to be backed up again by the next job (its change token is dropped). */
    public void fireRemoveChangeToken(String path)
    {
        on("RemoveChangeToken", path);
    }

    public void fireLogHideInfoEvent(String message)
    {
        on("LogHideInfo", message);
    }

    public void fireRetryLogInfoEvent(String message)
    {
        on("RetryLogInfo", message);
    }

    public void fireLogLocalInfoEvent(String message)
    {
        on("LogLocalInfo", message);
    }

    public void fireLogLocalWarnEvent(String message)
    {
        on("LogLocalWarn", message);
    }

    public void fireLogLocalErrorEvent(String message)
    {
        on("LogLocalError", message);
    }

    public void fireLogServerInfoEvent(String message)
    {
        on("LogServerInfo", message);
    }

    public void fireLogServerErrorEvent(String message)
    {
        on("LogServerError", message);
    }

    public void fireLogAllDestinationInfoEvent(Object message)
    {
        on("LogAllDestinationInfo", message);
    }

    public void fireLogAllDestinationWarnEvent(Object message)
    {
        on("LogAllDestinationWarn", message);
    }

    public void fireLogAllDestinationErrorEvent(Object message)
    {
        on("LogAllDestinationError", message);
    }

    /** A record for the backup report (a LogEvent, a BackupOperation, ...). */
    public void fireLogBackupEvent(Object record)
    {
        on("LogBackup", record);
    }

    public void fireLogUploadEvent(Object record)
    {
        on("LogUpload", record);
    }

    public void fireLogDeltaEvent(DeltaLogEvent record)
    {
        on("LogDelta", record);
    }
}
