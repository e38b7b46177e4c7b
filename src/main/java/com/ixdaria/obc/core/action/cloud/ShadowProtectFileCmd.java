/*
 * File stage of a ShadowProtect backup. Its constructor creates the TempFileChecker over the
 * working directory and spool area and stores it on the parent, where the database stage later
 * reads it. performBackup prepares the backup and lowers the thread priority. Unless the run is
 * interrupted, it then clears stale temporary files under a named folder in the spool area and
 * calls backupShadowProtect with that folder, the snapshot's home directory and the mode.
 * Interrupts go to the parent.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.LocalServer;
import com.alrero.backupcmd.SnapshotException;
import com.alrero.backupcmd.TempFileChecker;

import java.io.File;
import java.io.IOException;

public final class ShadowProtectFileCmd extends SpoolAreaBackupTask
{
    private final BackupShadowProtectCmd parent;

    /**
     * Constructor.
     */
    public ShadowProtectFileCmd(
        BackupShadowProtectCmd backupShadowProtectCmd,
    	BackupSetType backupSet,
        String backupSetId,
        String backupMode,
        BackupSetEvent backupEvent,
        String destinationDrive,
        AbstractDestination destinationParameter)
        throws SnapshotException, IOException
    {
        super(
            backupSet,
            backupSetId,
            backupMode,
            backupEvent,
            destinationDrive,
            BackupShadowProtectCmd.getBackupContext(backupShadowProtectCmd),
            destinationParameter);

        this.parent = backupShadowProtectCmd;
        String parameters = spoolArea.getAbsolutePath();
        // Has to run before the database stage is constructed, because that stage reads this
        // snapshot in its constructor.
        BackupShadowProtectCmd.setSnapshot(backupShadowProtectCmd, new TempFileChecker(workingDir, parameters, destination, backupSet));
    }

    protected final void performBackup()
    {
    	BackupSetType profile = currentBackupSet;

        prepareBackup();

        // Lowers the calling thread to minimum priority for the rest of the work; it is not raised
        // again in this method.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        String backupMode = sourceName;

        // we only proceed if no cancel is issued by user
        if (!isInterrupted())
        {
        	// If privileges are enabled, they are turned off for the backup. The finally block
        	// turns them back on only when setEnabled(false) returned true.
        	boolean toExpand = (privileges).isEnabled();
            boolean isLocked = false;
            if(toExpand) isLocked = privileges.setEnabled(false);
            try {
                // Without a snapshot, nothing runs beyond prepareBackup.
                if (BackupShadowProtectCmd.getSnapshot(parent) != null)
                {
                    // delete invalid files
                    File f = new File(logBackupEnd());
                    // Both File objects name the same folder: the spool area plus the folder name
                    // from LocalServer.
                    deleteInvalidFiles(f);

                    File backupEndUploadFile = new File(logBackupEnd());

                    BackupSetType backupSet = currentBackupSet;
                    currentBackupSet.getOwner();
                    String localRestorePath = backupEndUploadFile.getAbsolutePath() ;
                    String userHomeDir = BackupShadowProtectCmd.getSnapshot(parent).getHomeDir();
                    ProjectInfo projectInfo = this.projectInfo;

                    backupShadowProtect(backupSet, localRestorePath, userHomeDir, backupMode, jobName, messages, backupEvent);
                }
            } finally {
                if(toExpand && isLocked) privileges.setEnabled(true);
            }
        }
    }

    /**
     * Recursively deletes files that TempFileChecker marks as temporary but not part of a full
     * backup of the current set; all other files and all directories are kept. A directory that
     * cannot be listed, so listFiles gives null, is skipped.
     */
    private void deleteInvalidFiles(File f)
    {
        File[] array = f.listFiles();
        if (array == null) return;
        for (int i = 0; i < array.length; i++)
        {
            if (array[i].isFile())
            {
                if (TempFileChecker.isTempFile(array[i]))
                {
                    boolean isFullBackup = TempFileChecker.isFullBackup(array[i], currentBackupSet);
                    if (!isFullBackup)
                    {
                        array[i].delete();
                    }
                }
            } else
            {
                deleteInvalidFiles(array[i]);
            }
        }
    }

    private String logBackupEnd()
    {
        // For example, a spool area of /s and a folder name F give /s, then File.separator, then
        // F.
        String d = spoolArea.getAbsolutePath();
        return d + File.separator + LocalServer.getFolderName();
    }

    public void interrupt()
    {
        parent.interrupt();
    }
}
