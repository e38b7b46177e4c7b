package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.ani.util.TagUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;

/**
 * Change filter whose behaviour depends on the backupMode string set through setBackupMode.
 */
public final class OracleBackupFileFilter extends BackupSetChangeFile
{
    public OracleBackupFileFilter(ProjectInfo projectInfo, BackupSetType backupSetType, RemoteBDB bdb, BackupSetEvent parent, String backupMode, boolean fullBackup, RequestGenerator requestGenerator, String ownerId)
    {
        // The superclass always receives true here, whatever value is passed as the sixth
        // argument.
        super(projectInfo, backupSetType, bdb, parent, backupMode, true, requestGenerator, ownerId);
    } // end constructor

    public final boolean shouldSkip(BackupFile backupFile)
    {
        // In "DATABASE" mode nothing is skipped. Any other mode, including null, uses the
        // superclass rule.
        return "DATABASE".equals(this.backupMode) ? false : super.shouldSkip(backupFile);
    } // end method shouldSkip

    /**
     * Sets the backup mode that the other methods compare against "DATABASE".
     */
    public final void setBackupMode(String backupMode)
    {
        this.backupMode = backupMode;
    } // end method setBackupMode

    /**
     * Outside "DATABASE" mode, carries stored data over to the local entry. A "cfg" tag copies the
     * whole stored value. A "trcDatafile" tag copies only the modification time. Other tag types
     * are ignored.
     */
    public final void onFileCompared(BackupFileLocal local, BackupFile file)
    {
        if ("DATABASE".equals(this.backupMode))
        {
            return;
        } // end if

        String value = OracleDBUtils.readValue(file);
        String tagType = TagUtil.getType(value);
        if ("cfg".equals(tagType))
        {
        	OracleDBUtils.storeValue(local, OracleDBUtils.readValue(file));
        }
        else if ("trcDatafile".equals(tagType))
        {
        	local.setLastModified(file.getLastModified());
        } // end if else if

        return;
    } // end method onFileCompared

    /**
     * Entries handled by this filter are never deletable, and no path is treated as a root.
     */
    public final boolean isDeletable(BackupFileLocal backupFile)
    {
        return false;
    } // end method isDeletable

    public final boolean isRootPath(String path)
    {
        return false;
    } // end method isRootPath
} // end class OracleBackupFileFilter
