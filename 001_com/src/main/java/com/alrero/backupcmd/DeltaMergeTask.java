package com.alrero.backupcmd;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.BackupSet;

public final class DeltaMergeTask {
	private RemoteBackupManager manager;
	private CloudSettings settings;

	private BackupRecordStore backupRecord;
	private String destinationType;

    /**
     * One message resource, fetched when the class loads and shared by all tasks.
     */
    private static ObcRes messages = com.ixdaria.obc.core.k.h();

	public DeltaMergeTask(BackupRecordStore backupRecord, RemoteBackupManager cfsManager, String destinationType) {
		this.manager = cfsManager;
		// Settings come from the manager, so cfsManager must not be null.
		this.settings = manager.getSettings();
		this.backupRecord = backupRecord;
		this.destinationType= destinationType;
	}
	
	/**
	 * A record is added only for the Local destination type. Other types give a warning. Any
	 * exception becomes an error event and is not rethrown.
	 */
	public void runDeltaMerge(BackupSet bset, AbstractDestination dest) {
		try {
			if (com.ixdaria.afc.cloud.Z.Local.name().equals(destinationType)) {
				com.ixdaria.afc.bfs.cloud.J pstatus = manager.newSyncStatus();
				backupRecord.addRecord(bset.y(),
						bset.z(),
						bset.C(),
						TimeUtil.getCurrentDate(), // date
						"" + dest.d(),
						dest.e(),
						destinationType, // destType
						pstatus.b + pstatus.g, // file count
						0, // file size
						"DELTA_MERGE"); // job name
			} else {
				String msg = messages.getMessage("DELTA_MERGE_DEST_NOT_LOCAL", dest.e());
				settings.fireWarnEvent(msg);
				settings.logWarning(msg);
			}
		} catch (Exception e) {
			settings.fireErrorEvent(messages.getMessage("DELTA_MERGE_DEST_FAILED", dest.d(), e.getMessage()));
		}
	}
}
