package com.ixdaria.obc.core.action.cloud;

import com.alrero.backupcmd.LotusNotesBackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.util.ArrayList;

/**
 * The backup of a Lotus Notes set to one destination: the set's handler spools the databases (or
 * the archived logs) and the spool folder is backed up. Without a handler of the set, one is made
 * here, and its refusal (no Notes API on this platform) fails this destination.
 */
class NotesBackupManager extends CloudDestinationBackup
{
    private final LotusNotesBackupSet handler;

    NotesBackupManager(Callback callback, BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId, CloudBackupSetCommand command,
        AbstractDestination destination) throws Exception
    {
        this(callback instanceof LotusNotesBackupSet ? (LotusNotesBackupSet) callback : new LotusNotesBackupSet(), backupSet, jobId, jobType, event, runId, command,
            destination);
    }

    NotesBackupManager(LotusNotesBackupSet handler, BackupSetType backupSet, String jobId, String jobType, BackupSetEvent event, String runId,
        CloudBackupSetCommand command, AbstractDestination destination) throws Exception
    {
        super(backupSet, jobId, jobType, event, runId, command, destination);
        this.handler = handler;
    }

    protected ArrayList collectSources(BackupSetType backupSet)
    {
        ArrayList sources = new ArrayList(1);
        synchronized (this.job)
        {
            sources.add(handler.spool(backupSet, backupType, backupEvent).getAbsolutePath());
        }
        return sources;
    }
}
