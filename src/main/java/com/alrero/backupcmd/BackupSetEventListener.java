/*
 * Bridges the backup set event to the command that owns it: log callbacks go to the owner's job
 * logger, and a user stop moves the owner to STOPPED and aborts its request generator.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEventAdapter;

/**
 * The listener a backup set command puts on its backup set event: writes the job's log messages
 * to the job log, and stops the job when the user asks.
 */
final class BackupSetEventListener extends BackupSetEventAdapter
{
    private final AbstractBackupSetCmd owner;

    BackupSetEventListener(AbstractBackupSetCmd owner)
    {
        this.owner = owner;
    }

    private JobLogger log()
    {
        // Read on every call, so a logger set on the owner after this listener is made is still
        // used; while it is null, messages are dropped.
        return owner.jobLogger;
    }

    public void onLogInfo(Object message)
    {
        if (log() != null && message != null) log().logInfo(message.toString());
    }

    public void onLogWarn(Object message)
    {
        if (log() != null && message != null) log().logWarn(message.toString());
    }

    public void onLogError(Object message)
    {
        if (log() != null && message != null) log().logError(message.toString());
    }

    /**
     * A stop asked for by the user (also through the set's stop file): the job's request generator
     * drops what it has not sent yet, and the job ends as stopped by the user.
     */
    public void onStopByUser()
    {
        // The state changes first and only then is the generator aborted; a null generator means
        // nothing has been queued to drop.
        owner.transitionState(JobStatus.STOPPED, "BS_STOP_BY_USER");
        if (owner.requestGenerator != null) owner.requestGenerator.abort();
    }
}
