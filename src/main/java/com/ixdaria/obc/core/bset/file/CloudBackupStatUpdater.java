/*
 * Reports the progress of one large upload from a separate thread. At each period (500 is given to
 * PeriodicTask), it reads the running byte and count totals of the TransferInput and forwards only
 * the increase since the previous read, so the totals are never counted twice. When stopped, it
 * records the file's checksum.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.PeriodicTask;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backupcmd.TransferInput;

final class CloudBackupStatUpdater
    extends PeriodicTask
{
    private long  prevBytes = 0;
    private long  prevCount = 0;
    private TransferInput transfer;
    private ProgressReporter statUpdater;
    private BackupFileLocal backupFile;

    public CloudBackupStatUpdater( TransferInput transfer, ProgressReporter statUpdater, BackupFileLocal backupFile )
    {
        super( 500 );
        this.transfer = transfer;
        this.statUpdater = statUpdater;
        this.backupFile = backupFile;
    }

    protected final void doAction()
    {
        long bytes = transfer.getBytes();
        long count = transfer.getCount();
        // Example: reads of 1000 and then 2500 bytes add 1000 and then 1500.
        long addBytes = bytes - prevBytes;
        long addCount = count - prevCount;
        statUpdater.addTransferred( backupFile, addBytes, addCount );
        prevBytes = bytes;
        prevCount = count;
    }

    protected final void onStop()
    {
        statUpdater.recordChecksum( backupFile );
    }
}
