/*
 * Coordinates a ShadowProtect backup in two stages. The file stage is built first; its constructor
 * creates the snapshot helper and stores it here. The database stage then reads that helper and
 * works from the file stage's spool area. The backup mode is normalized before either stage is
 * built, and run() executes the file stage and then the database stage on the calling thread. The
 * static accessors are how the stages reach the shared backup context and snapshot.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.Interruptible;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.SnapshotException;
import com.alrero.backupcmd.TempFileChecker;

import java.io.File;
import java.io.IOException;

/**
 * The backup command of a backup set with source type ShadowProtect.
 */
final class BackupShadowProtectCmd implements Interruptible, com.ixdaria.afc.util.PoolTask
{
    private BackupSetEvent backupEvent;
    private CloudBackupSetCommand backupContext;
    private ShadowProtectFileCmd fileCmd;
    private ShadowProtectDbCmd dbCmd;
    private TempFileChecker snapshot;

    /**
     * Constructor.
     */
    public BackupShadowProtectCmd(
        BackupSetType backupSet,
        String backupSetId,
        String backupMode,
        BackupSetEvent backupEvent,
        String destinationDrive,
        CloudBackupSetCommand backupContext,
        AbstractDestination destinationParameter)
        throws SnapshotException, IOException
    {
        // A null or empty mode becomes DATABASE. Any value other than DATABASE, DIFFERENTIAL or
        // LOG throws before any field or stage is set.
        String _backupMode = backupMode;
        if (backupMode == null || "".equals(backupMode))
        {
            _backupMode = "DATABASE";
        }
        else
        {
            if (!"DATABASE".equals(_backupMode) &&
                !"DIFFERENTIAL".equals(_backupMode) &&
                !"LOG".equals(_backupMode))
            {
                throw new RuntimeException("[BackupShadowProtectCmd.checkBackupType] Invalid backup type: " + _backupMode);
            }
        }

        this.backupContext = backupContext;
        this.backupEvent = backupEvent;

        fileCmd = new ShadowProtectFileCmd(
            this,
            backupSet,
            backupSetId,
            _backupMode,
            backupEvent,
            destinationDrive,
            destinationParameter);

        // Has to follow the file stage: its constructor has already stored the snapshot that the
        // database stage reads, and its spool area becomes the database stage's source path.
        File driveRoot = fileCmd.getSpoolArea();

        dbCmd = new ShadowProtectDbCmd(
            this,
            backupSet,
            backupSetId,
            _backupMode,
            backupEvent,
            destinationDrive,
            driveRoot,
            destinationParameter);
    }

    /**
     * Cancel the backup.
     */
    public void interrupt()
    {
        // Only fires the user-interrupted event; both stages pass their own interrupt calls here.
        backupEvent.fireInterruptedByUserEvent("");
    }

    /**
     * Start the backup procedure.
     */
    public void run()
    {
        fileCmd.run();
        dbCmd.run();
    }

    static CloudBackupSetCommand getBackupContext(BackupShadowProtectCmd cmd)
    {
        return cmd.backupContext;
    }

    /**
     * Returns the value just stored, so a caller can use it inline.
     */
    static TempFileChecker setSnapshot(BackupShadowProtectCmd cmd, TempFileChecker value)
    {
        cmd.snapshot = value;
        return cmd.snapshot;
    }

    static TempFileChecker getSnapshot(BackupShadowProtectCmd cmd)
    {
        return cmd.snapshot;
    }
}
