package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;

public final class MSSvr08BackupSetIpcThread extends SecondaryStatusUpdater
{
	private static String threadName = "[Thread][MSSvr08BackupSetIpcThread]";
	
    public MSSvr08BackupSetIpcThread(ProjectInfo projectInfo, String sRunningStatus, BackupSetEvent backupSetEvent) {
        this(threadName, projectInfo, sRunningStatus, backupSetEvent);
    }

    private MSSvr08BackupSetIpcThread(String sName, ProjectInfo projectInfo, String sRunningStatus, BackupSetEvent backupSetEvent) {
        super(sName, projectInfo, sRunningStatus, backupSetEvent);
    }
    
    protected final String getStatusFileName()
    {
        return "MSSvr08BackupSetRunning";
    }

}
