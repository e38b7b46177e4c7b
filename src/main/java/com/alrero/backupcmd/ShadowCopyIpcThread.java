/*
 * A status updater thread whose files live in ipc/ShadowCopy under the project's resolved home
 * folder, with a stop hook that does nothing. createUid and getRunningMessage pass through to
 * RunningStatus and SecondaryStatusUpdater, fixing the type SHADOW_COPY and the message key
 * SHADOW_COPY_RUNNING_STATUS.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;

public final class ShadowCopyIpcThread extends StatusUpdater
{
	private static String threadName = "[Thread][ShadowCopyIpcThread]";

	private static String ipcPath = "ipc" + File.separator + "ShadowCopy";
	
    public ShadowCopyIpcThread(ProjectInfo projectInfo, String sRunningStatus, BackupSetEvent backupSetEvent) {
        this(threadName, projectInfo, sRunningStatus, backupSetEvent);
    }

    private ShadowCopyIpcThread(String sName, ProjectInfo projectInfo, String sRunningStatus, BackupSetEvent backupSetEvent) {
        // projectInfo must not be null, because its home folder is read before the superclass
        // runs.
        super(sName, new File(ProjectInfo.resolveFolder(projectInfo.getCanonicalHome()), ipcPath), sRunningStatus, backupSetEvent);
    }

    protected final void onStop() {
    	// Nothing to clean up
    }
    
    /** The running status of the shadow copy of a user's backup set. */
    public static String createUid(String owner, String name) {
    	return RunningStatus.getStatusName("SHADOW_COPY", name, owner);
    }

    public static String getRunningMessage(String sIpcContent, String sEmail) {
    	return SecondaryStatusUpdater.buildStatusMessage(sIpcContent, sEmail, "SHADOW_COPY_RUNNING_STATUS");
    }
}
