/*
 * Adds nothing to BackupSetChangeFile but a fixed constructor: every argument goes through
 * unchanged except the string one, which is always null.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupSetType;

/** The change file of a backup of a staged folder (a spool area or a cleanup folder): every change may be deleted. */
public class FileBackupWriter extends BackupSetChangeFile
{
    public FileBackupWriter(ProjectInfo core, BackupSetType backupSet, RemoteBDB index, BackupSetEvent event, RequestGenerator generator, String workingDir)
    {
        // The cast fixes which super constructor a bare null selects.
        super(core, backupSet, index, event, (String) null, generator, workingDir);
    }
}
