/*
 * Run periodically by PeriodicRunnable while one large file uploads, it tells BackupStatUpdater
 * how much more of the UserInputStream has been read since the last run, and it marks the file
 * completed once stopped.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.io.UserInputStream;
import com.ixdaria.afc.util.PeriodicRunnable;
import com.ixdaria.obc.core.profile.BackupFileLocal;

class CloudBackupStatUpdater extends PeriodicRunnable
{
    private BackupFileLocal local;

    private long rawTotal = 0;

    private UserInputStream inputStream;

    private BackupStatUpdater updater;

    private long totalRead = 0;

    public CloudBackupStatUpdater(UserInputStream pInputStream, BackupStatUpdater pUpdater, BackupFileLocal pFile)
    {
        super(500L);

        inputStream = pInputStream;
        updater = pUpdater;
        local = pFile;
    }

    @Override
    protected void doAction()
    {
        long raw = inputStream.getRawReadSize();
        long total = inputStream.getTotalReadSize();

        // Only the growth is sent: total reads of 1000 and then 1800 add 1000 and then 800, and
        // the fields keep the last values seen.
        long rawDiff = raw - rawTotal;
        long totalDiff = total - totalRead;

        updater.addReadSize(local, rawDiff, totalDiff);

        rawTotal = raw;
        totalRead = total;
    }

    @Override
    protected void afterStop()
    {
        updater.markCompleted(local);
    }
}
