/*
 * Holds the identity and mode of one backup set's file tree and passes its source, job group and
 * filter to the iterator chain above it. Every field is final and set once by the constructor, and
 * the getters are final too, so views over this base all see the same values.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.event.GeneralEvent;

import java.util.Iterator;

/**
 * The tree of one backup set's files in one job group, read from its index: the base the per-type
 * file systems view.
 */
public abstract class BaseBackupFileSystem extends BackupFileSystem
{
    private final String backupSetName;
    private final String backupSetId;
    private final String inBackupJob;
    private final boolean readOnly;
    /**
     * Kept as given and only handed out by getEvent.
     */
    private final GeneralEvent event;

    protected BaseBackupFileSystem(String backupSetName, String backupSetId, String inBackupJob, boolean readOnly, GeneralEvent event,
                                   BackupFileFilter filter, Iterator source)
    {
        super(source, inBackupJob, filter);
        this.backupSetName = backupSetName;
        this.backupSetId = backupSetId;
        this.inBackupJob = inBackupJob;
        this.readOnly = readOnly;
        this.event = event;
    }

    public final String getBackupSetName()
    {
        return backupSetName;
    }

    public final String getBackupSetId()
    {
        return backupSetId;
    }

    public final String getInBackupJob()
    {
        return inBackupJob;
    }

    public final boolean isReadOnly()
    {
        return readOnly;
    }

    public final GeneralEvent getEvent()
    {
        return event;
    }
}
