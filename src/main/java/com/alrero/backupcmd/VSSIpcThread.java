/*
 * A status updater thread that differs from SecondaryStatusUpdater only by its fixed thread name
 * and the status file name VSSBackupSetRunning.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;

public final class VSSIpcThread extends SecondaryStatusUpdater
{
	private static String threadName = "[Thread][VSSIpcThread]";
	
    public VSSIpcThread(ProjectInfo projectInfo, String sRunningStatus, BackupSetEvent backupSetEvent) {
        this(threadName, projectInfo, sRunningStatus, backupSetEvent);
    }

    private VSSIpcThread(String sName, ProjectInfo projectInfo, String sRunningStatus, BackupSetEvent backupSetEvent) {
        super(sName, projectInfo, sRunningStatus, backupSetEvent);
    }
    
    /**
     * getStatusFile reads this once and caches it.
     */
    protected final String getStatusFileName()
    {
        return "VSSBackupSetRunning";
    }

}
