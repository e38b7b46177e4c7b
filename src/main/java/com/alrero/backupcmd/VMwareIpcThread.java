/*
 * A status updater thread over VMware/ipc in the project home. Its status and stop file names gain
 * "_" plus the suffix when one is given, so instances with different suffixes use separate files.
 * createAndStart is the only way to build one. It returns null if an earlier run's status is
 * active and CommandJobBase.deleteWithRetry fails, or if onError has already marked the thread
 * failed right after start.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;

public final class VMwareIpcThread extends StatusUpdater {
	
	private String ipcSuffix = null;
	private boolean failed = false;

    private VMwareIpcThread(ProjectInfo projectInfo, String sRunningStatus, BackupSetEvent backupSetEvent, String repository, String aIpcSuffix) {
        super("[VMwareIpcThread][" + repository + "IpcThread]", new File(ProjectInfo.resolveFolder(projectInfo.getCanonicalHome()), repository + File.separator + "ipc"), sRunningStatus, backupSetEvent);
		this.ipcSuffix = aIpcSuffix;
    }
    
	/**
	 * Example: suffix "2" gives "_2", while null or "" gives no suffix.
	 */
	private String getSuffix() {
		if (ipcSuffix != null && !"".equals(ipcSuffix)) {
			return ("_" + ipcSuffix);
		} else {
			return "";
		}
	}
	
	protected final String getStatusFileName() {
		return super.getStatusFileName() + getSuffix();
	}
	
	protected final String getStopFileName() {
		return super.getStopFileName() + getSuffix();
	}
	
    protected final void onError(Throwable e) {
    	this.failed = true;
    }
    
    public static VMwareIpcThread createAndStart(ProjectInfo projectInfo, String sRunningStatus, BackupSetEvent backupSetEvent, String aIpcSuffix) {
    	VMwareIpcThread vmwareThread = null;
    
    	vmwareThread = new VMwareIpcThread(projectInfo, sRunningStatus, backupSetEvent, "VMware", aIpcSuffix);

		if (vmwareThread.isRunning2() && !CommandJobBase.deleteWithRetry(vmwareThread, new DeleteRetryHandler())) {
			return null;
    	}
		vmwareThread.start();
		if (debug) System.out.println("createIpcThreads : "+aIpcSuffix+" @ Success: "+(!vmwareThread.failed));
		if (vmwareThread.failed) {
			return null;
		}
		return vmwareThread;
    }
    
	public static void stopIpcThread(VMwareIpcThread ipcThread) {
		if (ipcThread != null) {
			ipcThread.stopRunning2();
		}
    }
}
