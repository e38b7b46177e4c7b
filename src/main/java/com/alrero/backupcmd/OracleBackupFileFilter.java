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
 * Change filter whose behaviour depends on the backupMode string set through isRemovableDriveType.
 */
public final class OracleBackupFileFilter extends BackupSetChangeFile
{
    public OracleBackupFileFilter(ProjectInfo var1, BackupSetType var2, RemoteBDB var3, BackupSetEvent var4, String var5, boolean var6, RequestGenerator var7, String var8)
    {
        // The superclass always receives true here, whatever value is passed as the sixth
        // argument.
        super(var1, var2, var3, var4, var5, true, var7, var8);
    } // end constructor

    public final boolean shouldSkip(BackupFile var1)
    {
        // In "DATABASE" mode nothing is skipped. Any other mode, including null, uses the
        // superclass rule.
        return "DATABASE".equals(this.backupMode) ? false : super.shouldSkip(var1);
    } // end method shouldSkip

    /**
     * Despite its name, this sets the backup mode that the other methods compare against
     * "DATABASE".
     */
    public final void isRemovableDriveType(String var1)
    {
        this.backupMode = var1;
    } // end method isRemovableDriveType

    /**
     * Outside "DATABASE" mode, carries stored data over to the local entry. A "cfg" tag copies the
     * whole stored value. A "trcDatafile" tag copies only the modification time. Other tag types
     * are ignored.
     */
    public final void onFileCompared(BackupFileLocal var1, BackupFile var2)
    {
        if ("DATABASE".equals(this.backupMode))
        {
            return;
        } // end if

        String var3 = OracleDBUtils.readValue(var2);
        String var4 = TagUtil.getType(var3);
        if ("cfg".equals(var4))
        {
        	OracleDBUtils.storeValue(var1, OracleDBUtils.readValue(var2));
        }
        else if ("trcDatafile".equals(var4))
        {
        	var1.setLastModified(var2.getLastModified());
        } // end if else if

        return;
    } // end method onFileCompared

    /**
     * Entries handled by this filter are never deletable, and no path is treated as a root.
     */
    public final boolean isDeletable(BackupFileLocal var1)
    {
        return false;
    } // end method isDeletable

    public final boolean isRootPath(String var1)
    {
        return false;
    } // end method isRootPath
} // end class OracleBackupFileFilter
