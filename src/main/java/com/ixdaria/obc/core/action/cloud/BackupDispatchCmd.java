/*
 * Runs a two-stage cloud backup and picks one of two pairs of stage objects at construction
 * according to DestinationInfo.isEnabled(). In either branch the first stage is built first and
 * its spool area goes to the second stage, so both stages share one spool directory, and both
 * receive this object as a collaborator. run() checks the same flag again and runs the first stage
 * and then the second on the calling thread. Only the fields of the chosen pair are set, so the
 * flag is expected to give the same answer at construction and at run.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.Interruptible;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.DestinationInfo;

import java.io.File;
import java.io.IOException;

final class BackupDispatchCmd extends CloudBackupCoordinator implements Interruptible
{
    /**
     * Set only when DestinationInfo.isEnabled() is false at construction; they stay null
     * otherwise.
     */
    private HostPathCloudAction legacyFileCmd;
    /**
     * Set only when DestinationInfo.isEnabled() is true at construction; they stay null otherwise.
     */
    private CloudTaskAction newSqlCmd;
    private CloudFileTask legacyLogCmd;
    private CloudBackupTask newLogCmd;

    /**
     * Constructor.
     */
    public BackupDispatchCmd(
        Callback callback,
    	BackupSetType profile,
        String backupSetName,
        String backupType,
        BackupSetEvent be,
        String emailFilter,
        CloudBackupSetCommand backupCmd,
        AbstractDestination dest )
        throws IOException
    {
    	super( callback, profile, backupSetName, backupType, be, emailFilter, backupCmd, dest );
        if( DestinationInfo.isEnabled() ) {

        	this.newSqlCmd = new CloudTaskAction( this, profile, backupSetName, backupType, be, emailFilter, this, dest );
        	// The log stage gets the SQL stage's spool area, so the SQL stage has to be
        	// constructed first.
        	File spoolArea = this.newSqlCmd.getSpoolArea();
            this.newLogCmd = new CloudBackupTask( this, profile, backupSetName, backupType, be, emailFilter, this, spoolArea, dest );

        } else {

            this.legacyFileCmd = new HostPathCloudAction(
                this,
                callback,
                profile,
                backupSetName,
                backupType,
                be,
                emailFilter,
                backupCmd,
                dest);

            File f = this.legacyFileCmd.getSpoolArea();

            this.legacyLogCmd = new CloudFileTask(
                this,
                profile,
                backupSetName,
                backupType,
                be,
                emailFilter,
                this,
                f,
                dest);
        }
    }

    /**
     * Cancel the backup.
     */
    public void interrupt()
    {
        // Does not call into either stage; it only fires the user-interrupted event, with an empty
        // message, on the inherited backupEvent.
        backupEvent.fireInterruptedByUserEvent("");
    }

    /**
     * Start the backup procedure.
     */
    public void run()
    {
        // Reads the same flag as the constructor to choose the pair that was built; the second
        // stage starts only after the first stage's run returns.
        if( DestinationInfo.isEnabled() ) {

        	this.newSqlCmd.run();
        	this.newLogCmd.run();

        } else {

            this.legacyFileCmd.run();
            this.legacyLogCmd.run();
        }
    }
}
