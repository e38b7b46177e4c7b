/*
 * Abstract base that passes its source, job group and filter straight to BackupFileIterator.
 * Subclasses add what their kind of backup shows.
 */
package com.ixdaria.afc.bfs;

import java.util.Iterator;

/**
 * A backup set's files as one kind of backup shows them: iterated like any backup file query.
 * The per-type systems (MsSql, Exchange, VMware, ...) are views over one base tree.
 */
public abstract class BackupFileSystem extends BackupFileIterator
{
    protected BackupFileSystem(Iterator source, String inBackupJob, BackupFileFilter filter)
    {
        super(source, inBackupJob, filter);
    }
}
