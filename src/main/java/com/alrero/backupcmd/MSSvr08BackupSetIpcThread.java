/*
 * A status updater thread that differs from SecondaryStatusUpdater only in its fixed thread name
 * and its status file name. buildStatusKey passes straight through to
 * StatusUpdater.getStatusMessage. The public constructor always uses the static thread name.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;

public final class MSSvr08BackupSetIpcThread extends SecondaryStatusUpdater
{
	private static String threadName = "[Thread][MSSvr08BackupSetIpcThread]";

	/** The running status of a Windows system backup of a set (StatusUpdater.getStatusMessage). */
	public static String buildStatusKey(String type, String id, String key) {
		return StatusUpdater.getStatusMessage(type, id, key);
	}
	
    public MSSvr08BackupSetIpcThread(ProjectInfo projectInfo, String sRunningStatus, BackupSetEvent backupSetEvent) {
        this(threadName, projectInfo, sRunningStatus, backupSetEvent);
    }

    private MSSvr08BackupSetIpcThread(String sName, ProjectInfo projectInfo, String sRunningStatus, BackupSetEvent backupSetEvent) {
        super(sName, projectInfo, sRunningStatus, backupSetEvent);
    }
    
    /**
     * getStatusFile reads this once and caches it.
     */
    protected final String getStatusFileName()
    {
        return "MSSvr08BackupSetRunning";
    }

}
