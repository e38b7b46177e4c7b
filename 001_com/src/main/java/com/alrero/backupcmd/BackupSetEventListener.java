package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEventAdapter;

/**
 * The listener a backup set command puts on its backup set event: writes the job's log messages
 * to the job log.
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
}
