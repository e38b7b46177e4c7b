/*
 * Decides, by the backup mode string, which local entries of a backup set go into the DELETE list
 * and which directories the scan skips, on top of BackupSetChangeFile2. The mode is fixed when the
 * object is built. addToDelete refuses every entry in LOG and INCREMENTAL modes, filters
 * DIFFERENTIAL entries through isDeletable, and passes every other mode, including null, to the
 * parent. shouldSkip lets files through and drops only directories that DriveFilter reports as
 * lying on a Windows removable drive.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.alrero.backupcmd.FileUploader;

import java.util.ArrayList;

public class BackupSetChangeFile
    extends BackupSetChangeFile2
{
    /**
     * Compared by exact, case-sensitive string in isActive and addToDelete. It is null when the
     * object is built through the fullBackup constructor, so no delete restriction applies.
     */
    protected String backupMode;

    /** Tells whether a path lies on a removable drive (a Windows drive of type 2). */
    private static final class DriveFilter
    {
        boolean isRemovableDriveType(String path)
        {
            // The && stops on non-Windows systems, so DriveUtil is queried only on Windows.
            return com.alrero.backupcmd.AppConfig.IS_WINDOWS && com.ixdaria.afc.util.DriveUtil.getDriveType(path) == 2;
        }
    }

    private final DriveFilter driveFilter = new DriveFilter();

    /** The change file of a job run in no particular mode (everything may be deleted); fullBackup goes on as ignoreSize. */
    public BackupSetChangeFile(ProjectInfo ba, BackupSetType bSSettings, RemoteBDB bdb, BackupSetEvent parent, boolean fullBackup, RequestGenerator requestGenerator, String ownerId)
    {
        this(ba, bSSettings, bdb, parent, null, fullBackup, requestGenerator, ownerId);
    }

    public BackupSetChangeFile(ProjectInfo ba, BackupSetType bSSettings, RemoteBDB bdb, BackupSetEvent parent, String backupMode, RequestGenerator requestGenerator, String ownerId)
    {
        this(ba, bSSettings, bdb, parent, backupMode, false, requestGenerator, ownerId);
    }

    public BackupSetChangeFile(ProjectInfo ba, BackupSetType bSSettings, RemoteBDB bdb, BackupSetEvent parent, String backupMode, boolean ignoreSize, RequestGenerator requestGenerator, String ownerId)
    {
        super(ba, bSSettings, bdb, parent, ignoreSize, requestGenerator, ownerId);
        this.backupMode = backupMode;
    }

    /**
     * True only for DATABASE or COPY. A null or any other mode gives false.
     */
    protected boolean isActive()
    {
        if( "DATABASE".equals(backupMode) ||
            "COPY".equals(backupMode) )
        {
            return true;
        }

        return false;
    }

    /****
    * Skips directories that lie on a removable drive
    */
    public boolean shouldSkip(BackupFile backupFile)
    {
        // Files are never skipped, so only directories reach the drive check.
        if( backupFile.isFile() )
        {
            return false;
        }

        String backupFileFullPath = backupFile.getFullPath();
        if( driveFilter.isRemovableDriveType(backupFileFullPath) )
        {
            return true;
        }
        return false;
    }

    /****
    * Adds the file to DELETE unless the backup mode forbids it
    */
    public final boolean addToDelete(BackupFileLocal backupFile, ArrayList backupJobs)
    {
        // Example: with mode DIFFERENTIAL and isDeletable true, the entry falls through to the
        // debug line and super.addToDelete. With LOG, it returns false before anything is logged.
        if( "DIFFERENTIAL".equals(backupMode) )
        {
            if( !isDeletable(backupFile) )
            {
                if( FileUploader.verbose ) DebugLog.printDebug("BackupSetChangeFile", "addToDelete", "Skip DELETE: " + backupFile.getFullPath() + " because is not deletable File");
                return false;
            }
        }
        else if( "LOG".equals(backupMode) )
        {
            return false; // skip adding to DELETE
        }
        else if( "INCREMENTAL".equals(backupMode) )
        {
            return false; // skip adding to DELETE
        }
        if( FileUploader.verbose ) DebugLog.printDebug("BackupSetChangeFile", "addToDelete", "DELETE " + ( backupFile.isFile() ? "File" : "Directory" )+ ": " + backupFile.getFullPath() );
        return super.addToDelete(backupFile, backupJobs);
    }

    /**
     * Always true here, so DIFFERENTIAL deletes behave like the default path unless a subclass
     * overrides this.
     */
    public boolean isDeletable(BackupFileLocal backuFile)
    {
        return true;
    }
}
