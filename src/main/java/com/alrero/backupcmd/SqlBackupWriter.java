/*
 * Adds no behaviour of its own: the constructor hands every argument, including the backup mode
 * string, unchanged to BackupSetChangeFile, so all change-file logic and the handling of the mode
 * live in that superclass.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupSetType;

/** The change file of a database backup: the backup mode (DATABASE, DIFFERENTIAL, LOG) decides what may be deleted. */
public class SqlBackupWriter extends BackupSetChangeFile
{
    public SqlBackupWriter(ProjectInfo core, BackupSetType backupSet, RemoteBDB index, BackupSetEvent event, String backupMode,
                           RequestGenerator generator, String workingDir)
    {
        super(core, backupSet, index, event, backupMode, generator, workingDir);
    }
}
