/*
 * An IpcThread over ipc/Scheduler under the given repository. It has no running status text and no
 * event, so its logs go to standard output.
 */
package com.alrero.backupcmd;

import java.io.File;

public class SchedulerIpcThread extends IpcThread {
	private static final String schedulerPath = "ipc" + File.separator + "Scheduler";

	public SchedulerIpcThread(File ipcRepository) {
		this("[RunningUpdater + StopDetector]", ipcRepository);
	}
	
    private SchedulerIpcThread(String sName, File ipcRepository) {
		super(sName, new File(ipcRepository, schedulerPath), null, null);
    }
}
