package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.HostPathHandler;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Cloud backup task that resolves a host specific path under the spool area.
 *
 */
public final
class
HostPathCloudAction
extends
SpoolAreaBackupTask
{
    //~ Instance fields ----------------------------------------------------------------------------

    private HostPathHandler hostPathHandler = null;
    private final BackupDispatchCmd dispatchCmd;

    //~ Constructors -------------------------------------------------------------------------------

    /**
     * Constructor for HostPathCloudAction.
     *
     * @param aDispatchCmd The BackupDispatchCmd notified on interruption.
     * @param aHandler The handler used for resolving the host path.
     * @param overallProfile The BackupSetType of the backup set.
     * @param aJobName The name of the job.
     * @param jobType The type of job
     * @param anEvent The backup set event.
     * @param aRunID The current run ID of this job.
     * @param jobCommand The job command to which this job belongs.
     * @param target The backup destination.
     * @throws IOException If an I/O error occurs.
     */
    public
    HostPathCloudAction
    (
        BackupDispatchCmd aDispatchCmd,
        Callback aHandler,
        BackupSetType overallProfile,
        String aJobName,
        String jobType,
        BackupSetEvent anEvent,
        String aRunID,
        CloudBackupSetCommand jobCommand,
        AbstractDestination target
    )
    throws
    IOException
    {
        super
        (
            overallProfile,
            aJobName,
            jobType,
            anEvent,
            aRunID,
            jobCommand,
            target
        );

        dispatchCmd = aDispatchCmd;

        // The handler passed in must be a HostPathHandler, or the cast throws ClassCastException.
        hostPathHandler = ( HostPathHandler ) aHandler;

        // Uses spoolArea and startTime, which the superclass constructor has already set.
        hostPathHandler
        .initialize
        (
            spoolArea.getAbsolutePath( ),
            startTime
        );
    }

    //~ Methods ------------------------------------------------------------------------------------

    /**
     * fireInterrupted()
     * <BR>
     * Forwards an interruption of this instance to the dispatch command.
     */
    public final
    void
    fireInterrupted( )
    {
        // An interruption of this task interrupts the whole dispatch command.
        dispatchCmd.interrupt( );
    }

    /**
     * Builds the per-host path under the spool area, registers it for the backup set, and returns
     * early once the task is stopped.
     */
    protected final
    void
    prepareHostPath( )
    {
        if ( isStopped( ) )
        {
            return;
        }

        // Privileges are switched off only where supported. They are switched back on afterwards
        // only if setEnabled(false) returned true.
        boolean priv2 = privileges.isSupported( );

        boolean priv3 = false;

        if ( priv2 )
        {
            priv3 = privileges.setEnabled( false );
        }

        // If the lookup fails, this lowercase default is used as is. Resolved host names are
        // upper-cased instead.
        String user_home = "localhost";

        try
        {
            user_home = InetAddress.getLocalHost( ).getHostName( ).toUpperCase( );
        }
        catch ( UnknownHostException uhe )
        {
            /*
             * ~ Continue processing, we already have a default host name, which is "localhost".
             */
        }

        // For example, a spool area of "/spool" on host "pc1" gives "/spool/PC1/" followed by
        // PATH_SUFFIX.
        StringBuffer buff =
          new StringBuffer( spoolArea.getAbsolutePath( ) )
          .append( File.separator )
          .append( user_home )
          .append( File.separator )
          .append( HostPathHandler.PATH_SUFFIX );

        String path = buff.toString( );

        try
        {
            if ( hostPathHandler != null )
            {
                File file = new File( hostPathHandler.resolvePath( path ) );

                registerPath( backupSet, path, file.getAbsolutePath( ) );
            }
        }
        finally
        {
            // Runs even when resolvePath or registerPath throws, so the privilege state is always
            // restored.
            if ( priv2 && priv3 )
            {
                privileges.setEnabled( true );
            }
        }
    }
}
